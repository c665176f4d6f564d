/*
 * The example: plays the game's (Unity's) part and the Android system's, under Robolectric.
 * It reads calls, one a line, from the file named by -Dcalls (or the lines of -Dcall), and runs each:
 *
 *   start [uri]            the system starts the launcher activity, with a deep link if given
 *   intent [uri]           the system hands the running activity a new intent
 *   grant PERMISSION       the permission is already granted on this device
 *   answer grant|deny      the system answers the last permission request (the user's choice)
 *   accounts [a@x[*] ...]  the Google accounts signed in on this device; * marks one authorized
 *   log PRIORITY TAG TEXT  the app writes a line to the device log (V D I W E)
 *   wait MS                time passes: background work runs, then the main looper's due tasks
 *   [$name =] Class.method(args)   a static call, as AndroidJavaClass.CallStatic makes it
 *   [$name =] new Class(args)      an instance, as new AndroidJavaObject makes it
 *   [$name =] $name.method(args)   an instance call, as AndroidJavaObject.Call makes it
 *
 * Arguments: "text" (where {$name} stands for that object's text), numbers, true, false, null, activity, context, $name, and proxy(Interface),
 * an object like Unity's AndroidJavaProxy that prints each call the plug-in makes on it.
 * Every return value and every UnitySendMessage is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.fenrerix.norrinia.AndroidDeepLinkOverride;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final Pattern CALL = Pattern.compile(
            "(?:\\$(\\w+)\\s*=\\s*)?(new\\s+)?([\\w.$]+?)(?:\\.(\\w+))?\\s*\\((.*)\\)\\s*");

    private final Map<String, Object> objects = new HashMap<>();
    private ActivityController<AndroidDeepLinkOverride> controller;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("call");
        List<String> lines = calls != null ? Arrays.asList(calls.split("\n"))
                : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        Device.install();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(line);
            } catch (InvocationTargetException e) {
                System.out.println("  threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("  failed: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "start":
                Intent launch = new Intent(Intent.ACTION_MAIN);
                if (words.length > 1) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(words[1]));
                controller = Robolectric.buildActivity(AndroidDeepLinkOverride.class, launch).setup();
                return;
            case "intent":
                Intent intent = words.length > 1 ? new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])) : new Intent();
                controller.newIntent(intent);
                return;
            case "grant":
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[1]);
                return;
            case "answer":
                answer(words[1].equals("grant"));
                return;
            case "accounts":
                Device.setAccounts(Arrays.copyOfRange(words, 1, words.length));
                return;
            case "log":
                Log.println("VDIWEA".indexOf(words[1].charAt(0)) + Log.VERBOSE, words[2], words.length > 3 ? words[3] : "");
                return;
            case "wait":
                long millis = Long.parseLong(words[1]);
                Thread.sleep(millis);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                return;
            default:
                call(line);
        }
    }

    /** The system's answer to the last request: the activity hears it, and hands it to the plug-ins as the game does. */
    private void answer(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setShouldShowRequestPermissionRationale(permission, true);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        for (Object object : objects.values()) {
            try {
                object.getClass().getMethod("onRequestPermissionsResult", int.class, String[].class, int[].class)
                        .invoke(object, request.requestCode, request.requestedPermissions, results);
            } catch (NoSuchMethodException e) {
                // not a plug-in that hears permission results
            }
        }
    }

    private void call(String line) throws Exception {
        Matcher m = CALL.matcher(line);
        if (!m.matches()) throw new IllegalArgumentException("not a call");
        List<Object> args = parseArguments(m.group(5));
        Object result;
        if (m.group(2) != null) {
            String name = m.group(4) == null ? m.group(3) : m.group(3) + "." + m.group(4);
            result = invoke(null, Class.forName(name).getConstructors(), args);
        } else if (m.group(3).startsWith("$")) {
            Object target = objects.get(m.group(3).substring(1));
            result = invoke(target, methods(target.getClass(), m.group(4), false), args);
        } else {
            result = invoke(null, methods(Class.forName(m.group(3)), m.group(4), true), args);
        }
        if (m.group(1) != null) objects.put(m.group(1), result);
        System.out.println("  = " + result);
    }

    private static Method[] methods(Class<?> type, String name, boolean statics) {
        return Arrays.stream(type.getMethods())
                .filter(method -> method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == statics)
                .toArray(Method[]::new);
    }

    private Object invoke(Object target, Executable[] candidates, List<Object> args) throws Exception {
        for (Executable candidate : candidates) {
            Object[] values = convert(candidate.getParameterTypes(), args);
            if (values == null) continue;
            if (candidate instanceof Constructor) return ((Constructor<?>) candidate).newInstance(values);
            return ((Method) candidate).invoke(target, values);
        }
        throw new NoSuchMethodException("no member takes " + args);
    }

    private Object[] convert(Class<?>[] types, List<Object> args) {
        if (types.length != args.size()) return null;
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.get(i);
            Class<?> type = types[i];
            if (arg instanceof BigDecimal) {
                BigDecimal number = (BigDecimal) arg;
                if (type == int.class || type == Integer.class) arg = number.intValue();
                else if (type == long.class || type == Long.class) arg = number.longValue();
                else if (type == float.class || type == Float.class) arg = number.floatValue();
                else if (type == double.class || type == Double.class) arg = number.doubleValue();
                else return null;
            } else if (arg instanceof Class) {
                Class<?> face = (Class<?>) arg;
                arg = Proxy.newProxyInstance(face.getClassLoader(), new Class<?>[]{face}, (proxy, method, params) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, params);
                    System.out.println("  proxy " + face.getSimpleName() + "." + method.getName() + Arrays.toString(params));
                    return null;
                });
            }
            if (arg == null ? type.isPrimitive() : !wrap(type).isInstance(arg)) return null;
            values[i] = arg;
        }
        return values;
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    private List<Object> parseArguments(String text) throws ClassNotFoundException {
        List<Object> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (i++; text.charAt(i) != '"'; i++) {
                    if (text.charAt(i) == '\\') i++;
                    s.append(text.charAt(i));
                }
                Matcher name = Pattern.compile("\\{\\$(\\w+)}").matcher(s);
                args.add(name.replaceAll(r -> Matcher.quoteReplacement(String.valueOf(objects.get(r.group(1))))));
                i++;
            } else {
                int end = text.indexOf(',', i) < 0 ? text.length() : text.indexOf(',', i);
                args.add(word(text.substring(i, end).trim()));
                i = end;
            }
        }
        return args;
    }

    private Object word(String word) throws ClassNotFoundException {
        Activity activity = controller == null ? null : controller.get();
        switch (word) {
            case "null": return null;
            case "true": return true;
            case "false": return false;
            case "activity": return activity;
            case "context": return activity != null ? activity : (Context) RuntimeEnvironment.getApplication();
            default:
                if (word.startsWith("$")) return objects.get(word.substring(1));
                if (word.startsWith("proxy(")) return Class.forName(word.substring(6, word.length() - 1));
                return new BigDecimal(word);
        }
    }
}
