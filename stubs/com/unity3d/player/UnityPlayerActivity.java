/*
 * Stand-in for the Unity host's player activity, which no registry serves: a plain AppCompatActivity
 * with no game view, so that the game's activity can be handed to the plug-ins.
 */
package com.unity3d.player;

import androidx.appcompat.app.AppCompatActivity;

public class UnityPlayerActivity extends AppCompatActivity {
}
