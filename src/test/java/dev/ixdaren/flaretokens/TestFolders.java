package dev.ixdaren.flaretokens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Server folders for tests whose config.yml must differ from the bundled one before the plugin starts. */
public final class TestFolders {

    private TestFolders() {
    }

    /**
     * A new folder whose plugins/FlareTokens/config.yml is the bundled one with update checks off (no
     * test reaches GitHub) and each pair of texts replaced (a text that is not there fails the test).
     */
    public static File withConfig(String name, String... replace) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        File config = new File(dir, "plugins/FlareTokens/config.yml");
        config.getParentFile().mkdirs();
        String text = new String(FlareTokens.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("update-check: true", "update-check: false");
        for (int i = 0; i + 1 < replace.length; i += 2) {
            if (!text.contains(replace[i])) throw new IllegalArgumentException("not in config.yml: " + replace[i]);
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }
}
