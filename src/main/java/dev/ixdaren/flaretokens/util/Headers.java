/*
 * Keeps the leading comment block of a plugin's data file in step with the one in the bundled
 * default resource. split cuts text into a head (the leading run of '#' and blank lines) and a
 * body. of applies split to the resource. sync rewrites the file as the new head plus the file's
 * existing body, and only when the two heads differ.
 */
package dev.ixdaren.flaretokens.util;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.Plugin;

/**
 * Comment headers on our own files (e.g. config.yml).
 * {@code sync} refreshes the explanation at the top when our default changes,
 * but keeps whatever sits below, so the owner's values, comments and ordering survive.
 */
public final class Headers {

	/** Our explanation above the owner's body: head (lines with a trailing newline) + body. */
	public static String[] split(String text) {
		// Normalising CRLF makes a Windows-edited file split the same way as LF text.
		final String t = text.replace("\r\n", "\n");
		// Limit -1 keeps trailing empty strings, so the body keeps its final newline on rewrite.
		final String[] lines = t.split("\n", -1);
		int i = 0;
		while (i < lines.length && (lines[i].startsWith("#") || J8.blank(lines[i]))) i++;
		// Trailing blank lines are trimmed from the head and exactly one is added back. For "#
		// a\n\nkey: 1" the head is "# a\n\n" and the body "key: 1"; text with no leading comments
		// gets an empty head.
		int last = i - 1;
		while (last >= 0 && J8.blank(lines[last])) last--;
		final StringBuilder head = new StringBuilder();
		for (int k = 0; k <= last; k++) head.append(lines[k]).append('\n');
		if (head.length() > 0) head.append('\n');
		final StringBuilder body = new StringBuilder();
		for (int k = i; k < lines.length; k++) {
			body.append(lines[k]);
			if (k < lines.length - 1) body.append('\n');
		}
		return new String[]{head.toString(), body.toString()};
	}

	/** The defaults' header block, with no YAML parsing involved. */
	public static String of(Plugin plugin, String resource) {
		try (InputStream in = plugin.getResource(resource)) {
			if (in == null) return "";
			return split(new String(J8.readAll(in), StandardCharsets.UTF_8))[0];
		} catch (Exception ignored) {
			return "";
		}
	}

	/** Swap our header above the owner's body if our default's header changed. */
	public static void sync(Plugin plugin, File file, String resource) {
		if (!file.exists()) return;
		final String head = of(plugin, resource);
		// An empty default header or a missing file means nothing to sync, and equal headers avoid
		// rewriting the file.
		if (head.isEmpty()) return;
		try {
			final String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			final String[] s = split(text);
			if (!s[0].equals(head))
				J8.write(file.toPath(), head + s[1], StandardCharsets.UTF_8);
		} catch (Exception e) {
			plugin.getLogger().warning("Could not update the explanations of " + file.getName() + ": " + e.getMessage());
		}
	}

	private Headers() {

	}
}
