package com.wellazo.navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start (see README): the real application and start screen in Robolectric against the
 * yard server stand-in, then the user's actions from the file named by -Dactions, one a line:
 * <pre>
 * contact.beginNavi('A01', 'field', 'A01')   a call the map page makes on the activity
 * gps 120.2031 36.0234 8.5 90                  a GPS fix: lon lat speed(m/s) bearing
 * click 确定                                    a dialog button
 * tap title_back                               a view of the top screen
 * back                                         the back key
 * wait 3000                                    ms
 * push #001 TX0003                             a push message
 * </pre>
 * Lines starting with # are shown as they are. After each action it prints what changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageView.class)
public class AppStart {
	private static final Pattern CALL = Pattern.compile("contact\\.(\\w+)\\((.*)\\)");
	private static final Pattern ARG = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

	@Test
	public void run() throws Exception {
		String yard = System.getProperty("yard", "1");
		Host host = new Host(yard, System.getProperty("car", "鲁A12345"));
		say("start: yard " + yard + ", server 127.0.0.1:" + host.server.getPort());
		host.start();
		host.idle(3000);
		print(host);
		String file = System.getProperty("actions", "");
		List<String> lines = file.isEmpty() ? new ArrayList<String>() : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			say("> " + line);
			if (line.startsWith("#")) {
				continue;
			}
			String[] words = line.split("\\s+");
			Matcher call = CALL.matcher(line);
			if (call.matches()) {
				List<String> args = new ArrayList<String>();
				Matcher arg = ARG.matcher(call.group(2));
				while (arg.find()) {
					args.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
				}
				host.contact(call.group(1), args.toArray(new String[0]));
				host.idle(500);
			} else if (words[0].equals("gps")) {
				host.gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
			} else if (words[0].equals("click")) {
				host.click(words[1]);
			} else if (words[0].equals("tap")) {
				host.tap(words[1]);
			} else if (words[0].equals("back")) {
				host.back();
			} else if (words[0].equals("push")) {
				host.push(line.substring(4).trim());
			} else if (words[0].equals("wait")) {
				host.idle(Long.parseLong(words[1]));
			} else {
				throw new IllegalArgumentException("unknown action: " + line);
			}
			print(host);
		}
		host.stop();
	}

	private static void print(Host host) {
		for (String change : host.changes()) {
			say("  " + change);
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
