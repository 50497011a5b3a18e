/*
 * Runs the Ant upload task end to end and checks what it leaves behind. Each test sets user
 * properties, loads example/build.xml and runs its upload target, which sends files to one
 * DeployServer started for the whole class. The test then compares bytes with what that server
 * wrote under storage/appKey/artifactId. Failure tests expect a BuildException whose message
 * contains a given text, so the task's checks and their order are pinned by message. The last two
 * tests call StringUtils and PhaseType directly.
 */
package com.milevo.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.milevo.deploy.core.type.PhaseType;
import com.milevo.deploy.stub.DeployServer;
import com.milevo.deploy.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs example/build.xml through Ant against the deploy stand-in on port 80, which phase local
 * reaches through stubs/hosts.
 */
public class TcdTaskTest {

    @ClassRule
    public static final TemporaryFolder TEMP = new TemporaryFolder();

    private static DeployServer server;
    private static File storage;

    @BeforeClass
    public static void startServer() throws IOException {
        storage = TEMP.newFolder("storage");
        // The port is fixed at 80 because the local phase URL is only a host prefix with no port.
        // "app-key" is the key the upload tests use, while the refused-key test sends another key.
        server = new DeployServer(80, storage, "app-key");
    }

    @AfterClass
    public static void stopServer() {
        // Stopping frees the port for any later run in the same JVM.
        server.stop();
    }

    /**
     * Properties come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * at properties[i + 1].
     */
    private static void runBuild(String... properties) {
        Project project = new Project();
        for (int i = 0; i < properties.length; i += 2) {
            // Ant user properties are set before init and configureProject, so definitions in
            // build.xml cannot override them.
            project.setUserProperty(properties[i], properties[i + 1]);
        }
        project.init();
        // The path is relative to the working directory, so the tests must run from the 001_deploy
        // module directory.
        ProjectHelper.configureProject(project, new File("../example/build.xml"));
        // Any check the task fails surfaces here as a BuildException.
        project.executeTarget("upload");
    }

    private static File file(String name) throws IOException {
        File file = new File(TEMP.getRoot(), name);
        // The content embeds the name, so every file's bytes differ and a byte match proves the
        // right file was stored; writing the same name twice overwrites it.
        Files.write(file.toPath(), ("content of " + name).getBytes("UTF-8"));
        return file;
    }

    private static void assertStored(File expected, String artifactId) throws IOException {
        // For example, app-key, "2" and Info.plist resolve to storage/app-key/2/Info.plist.
        File stored = new File(storage, "app-key/" + artifactId + "/" + expected.getName());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void uploadsAndroidClientBinary() throws IOException {
        File apk = file("app.apk");
        runBuild("phase", "local", "appKey", "app-key", "artifactId", "1", "applicationType", "client",
                "binaryType", "Android", "binaryFilePath", apk.getPath(), "version", "1.0");
        assertStored(apk, "1");
    }

    @Test
    public void uploadsIOSClientBinaryWithMetaFile() throws IOException {
        File ipa = file("app.ipa");
        File plist = file("Info.plist");
        // The iOS client type needs a plist meta file, and both files land under the same
        // artifactId.
        runBuild("phase", "local", "appKey", "app-key", "artifactId", "2", "applicationType", "client",
                "binaryType", "iOS", "binaryFilePath", ipa.getPath(), "metaFilePath", plist.getPath());
        assertStored(ipa, "2");
        assertStored(plist, "2");
    }

    @Test
    public void uploadsServerBinary() throws IOException {
        File war = file("server.war");
        // A server upload ignores metaFilePath, so the plist must not appear next to the war.
        runBuild("phase", "local", "appKey", "app-key", "artifactId", "3", "applicationType", "server",
                "binaryFilePath", war.getPath(), "metaFilePath", file("ignored.plist").getPath());
        assertStored(war, "3");
        assertFalse(new File(storage, "app-key/3/ignored.plist").exists());
    }

    @Test
    public void refusedAppKeyFailsTheBuild() throws IOException {
        // The server's refusal code reaches the build message, and nothing is written under the
        // refused key.
        assertBuildFails("INVALID_APP_KEY", "phase", "local", "appKey", "other-key", "artifactId", "4",
                "applicationType", "server", "binaryFilePath", file("refused.war").getPath());
        assertFalse(new File(storage, "other-key").exists());
    }

    @Test
    public void wrongOrMissingAttributesFailTheBuild() throws IOException {
        String apk = file("checked.apk").getPath();
        String ipa = file("checked.ipa").getPath();
        // Each call adds one property to the last, so each message shows the first check that
        // fails once the earlier ones pass. An absent phase passes (see 145); only an unknown one
        // such as prod fails.
        assertBuildFails("appKey attribute must be set!", "artifactId", "5");
        assertBuildFails("artifactId attribute must be set!", "appKey", "k");
        assertBuildFails("artifactId attribute must be number!", "appKey", "k", "artifactId", "12a");
        assertBuildFails("binaryFilePath attribute must be set!", "appKey", "k", "artifactId", "5");
        assertBuildFails("applicationType attribute must be set!", "appKey", "k", "artifactId", "5", "binaryFilePath", apk);
        // Value matching is case-sensitive: "Client" is refused here, as is "android" further on.
        assertBuildFails("applicationType is wrong!, available applicationType:[server, client]",
                "appKey", "k", "artifactId", "5", "binaryFilePath", apk, "applicationType", "Client");
        assertBuildFails("phase is wrong!",
                "appKey", "k", "artifactId", "5", "binaryFilePath", apk, "applicationType", "client", "phase", "prod");
        assertBuildFails("binaryType attribute must be set!",
                "appKey", "k", "artifactId", "5", "binaryFilePath", apk, "applicationType", "client");
        assertBuildFails("binaryType is wrong!, available binaryType:[iOS, Android, etc]",
                "appKey", "k", "artifactId", "5", "binaryFilePath", apk, "applicationType", "client", "binaryType", "android");
        // An .apk given as the iOS binary is refused on its extension before the file is looked
        // for.
        assertBuildFails("binaryFilePath's extension is wrong!, available extension:ipa",
                "appKey", "k", "artifactId", "5", "binaryFilePath", apk, "applicationType", "client", "binaryType", "iOS");
        // The extension fits, but the relative path missing.apk points at no file.
        assertBuildFails("Android file is not exist or not enough permission to read",
                "appKey", "k", "artifactId", "5", "binaryFilePath", "missing.apk", "applicationType", "client", "binaryType", "Android");
        // A server upload has no extension check, so a directory path reaches the file-type check.
        assertBuildFails("binary file is not file type",
                "appKey", "k", "artifactId", "5", "binaryFilePath", TEMP.getRoot().getPath(), "applicationType", "server");
        // The message says metaFileName although the property is metaFilePath.
        assertBuildFails("metaFileName attribute must be set!",
                "appKey", "k", "artifactId", "5", "binaryFilePath", ipa, "applicationType", "client", "binaryType", "iOS");
        assertBuildFails("metaFileName's extension is wrong!, available extension:plist", "appKey", "k", "artifactId", "5",
                "binaryFilePath", ipa, "applicationType", "client", "binaryType", "iOS", "metaFilePath", apk);
    }

    /**
     * fail throws an AssertionError, not a BuildException, so the catch below cannot swallow a
     * build that passed.
     */
    private static void assertBuildFails(String message, String... properties) {
        try {
            runBuild(properties);
            fail("build passed, expected: " + message);
        } catch (BuildException e) {
            // contains rather than equals, because Ant can add location text around the task's
            // message.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void allowedExtensionNeedsTwoCharactersBeforeTheDotAndIgnoresCase() {
        // A case-insensitive match; "*" accepts any name. "a.txt" fails with one character before
        // the dot, " ab.txt" fails on its leading space, and "app.apk.zip" fails because only the
        // last extension counts.
        assertTrue(StringUtils.isAllowedExtension("ab.TXT", "txt"));
        assertTrue(StringUtils.isAllowedExtension("dir/app.apk", "apk"));
        assertTrue(StringUtils.isAllowedExtension("any.file", "*"));
        assertFalse(StringUtils.isAllowedExtension("a.txt", "txt"));
        assertFalse(StringUtils.isAllowedExtension(" ab.txt", "txt"));
        assertFalse(StringUtils.isAllowedExtension("app.apk.zip", "apk"));
    }

    @Test
    public void phasePrefixesTheHost() {
        // release adds no host prefix, and only local uses plain http.
        assertEquals("https://", PhaseType.release.getUrlPrefixWithProtocol());
        assertEquals("https://beta-", PhaseType.beta.getUrlPrefixWithProtocol());
        assertEquals("http://local-", PhaseType.local.getUrlPrefixWithProtocol());
    }
}
