/*
 * Drives both publishers through perform, with a build over a temporary workspace and a fresh
 * DeployServer per test. It then checks the files that server stored under
 * storage/app-key/artifactId and the text the step logged. serverStep and clientStep fix every
 * constructor argument except the ones a test varies. The server step zips included files below
 * its publish path, and the client step uploads one binary, plus a plist for iOS, from out/free. A
 * failure counts as Jenkins counts it: perform returning false sets FAILURE, and the message is
 * sought in the console.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milevo.deploy.plugin.jenkins.upload.clientbinary.AndroidBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.ClientBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.EtcBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.IOSBinary;
import com.milevo.deploy.plugin.jenkins.upload.compress.CompressionLevelType;
import com.milevo.deploy.stub.DeployServer;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Result;
import hudson.tasks.Publisher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each post-build step as Jenkins does, through perform, against the deploy stand-in.
 */
public class PublisherTest {

    /**
     * A plain rule, so each test gets a new folder and therefore empty storage.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private DeployServer server;
    private File storage;
    private File workspace;
    /**
     * One buffer per test gathers output from every perform call, so later assertions also see
     * earlier output.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @Before
    public void startServer() throws IOException {
        storage = temp.newFolder("storage");
        workspace = temp.newFolder("workspace");
        // Port 0 takes a free port, which endpoint reads back through getPort.
        server = new DeployServer(0, storage, "app-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File write(String path, String content) throws IOException {
        File file = new File(workspace, path);
        // Creates missing parents for nested paths such as build/conf/app.properties.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private AbstractBuild<?, ?> build(Result result) {
        // Project "job", number 12 and FLAVOR=free make
        // ${JENKINS_PROJECT_NAME}-${BUILD_NUMBER}.zip resolve to job-12.zip and ${FLAVOR} to free.
        AbstractBuild<?, ?> build = new AbstractBuild<Object, Object>("job", 12, 0L, new FilePath(workspace),
                Collections.singletonMap("FLAVOR", "free"));
        build.setResult(result);
        return build;
    }

    /**
     * Runs the step and, as Jenkins does, fails the build when perform returns false.
     */
    private Result perform(Publisher publisher, AbstractBuild<?, ?> build) throws Exception {
        BuildListener listener = new BuildListener() {
            @Override
            public PrintStream getLogger() {
                // Each call wraps the same buffer with autoflush, so nothing stays unwritten when
                // the console is read.
                return new PrintStream(console, true);
            }
        };
        if (!publisher.perform(build, new Launcher(), listener)) {
            build.setResult(Result.FAILURE);
        }
        return build.getResult();
    }

    private Result perform(Publisher publisher) throws Exception {
        return perform(publisher, build(Result.SUCCESS));
    }

    private TCDeployServerPublisher serverStep(boolean enableUpload, String appKey, String publishPath, String includes,
                                               CompressionLevelType compressionLevelType) {
        return new TCDeployServerPublisher(enableUpload, "7", "0", "${BUILD_NUMBER}", appKey, "server ${FLAVOR}", publishPath,
                "${JENKINS_PROJECT_NAME}-${BUILD_NUMBER}.zip", includes, "lib/**", compressionLevelType, endpoint());
    }

    private TCDeployClientPublisher clientStep(boolean enableUpload, String appKey, ClientBinary clientBinary) {
        // Client uploads go to artifact "8", and the publish path resolves to workspace/out/free.
        return new TCDeployClientPublisher(enableUpload, "8", "0", appKey, "${WORKSPACE}/out/${FLAVOR}", clientBinary,
                "client", endpoint());
    }

    private String endpoint() {
        return "http://localhost:" + server.getPort();
    }

    private File stored(String artifactId, String name) {
        return new File(storage, "app-key/" + artifactId + "/" + name);
    }

    private void assertStored(File expected, String artifactId) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(stored(artifactId, expected.getName()).toPath()));
    }

    private void assertFailedWith(String message, Publisher publisher) throws Exception {
        // Both the result and the message must match; the message may come from any earlier step
        // in the same test.
        assertEquals(Result.FAILURE, perform(publisher));
        assertTrue(console.toString(), console.toString().contains(message));
    }

    @Test
    public void serverStepUploadsZipOfIncludedFiles() throws Exception {
        write("build/app.jar", "app");
        write("build/conf/app.properties", "conf");
        write("build/lib/dep.jar", "dep");
        write("build/notes.txt", "notes");

        // The includes are comma-separated with a space, and are matched relative to the publish
        // path build.
        assertEquals(Result.SUCCESS, perform(serverStep(true, "app-key", "build", "**/*.jar, conf/*", CompressionLevelType.Normal)));

        TreeSet<String> entries = new TreeSet<String>();
        try (ZipFile zip = new ZipFile(stored("7", "job-12.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
            }
        }
        // Entry names are relative to build. notes.txt matches no include, and lib/dep.jar is
        // excluded.
        assertEquals(new TreeSet<String>(Arrays.asList("app.jar", "conf/app.properties")), entries);
        // The console lists entries by number, so an entry 2 shows both files were logged.
        assertTrue(console.toString().contains("\t2:\t"));
    }

    @Test
    public void androidStepUploadsTheApk() throws Exception {
        File apk = write("out/free/app.apk", "apk");
        // The version expands to 1.12.
        assertEquals(Result.SUCCESS, perform(clientStep(true, "app-key", new AndroidBinary("1.${BUILD_NUMBER}", "*.apk"))));
        assertStored(apk, "8");
    }

    @Test
    public void iosStepUploadsTheIpaWithItsPlist() throws Exception {
        File ipa = write("out/free/app.ipa", "ipa");
        File plist = write("out/free/Info.plist", "plist");
        assertEquals(Result.SUCCESS, perform(clientStep(true, "app-key", new IOSBinary("", "*.ipa", "*.plist"))));
        assertStored(ipa, "8");
        assertStored(plist, "8");
    }

    @Test
    public void etcStepUploadsAnyFile() throws Exception {
        File notes = write("out/free/notes.bin", "any");
        // An Etc binary takes any extension; "notes.*" matches only notes.bin.
        assertEquals(Result.SUCCESS, perform(clientStep(true, "app-key", new EtcBinary("", "notes.*"))));
        assertStored(notes, "8");
    }

    @Test
    public void disabledOrAlreadyWorseBuildSkipsTheUpload() throws Exception {
        write("build/app.jar", "app");
        write("out/free/app.apk", "apk");
        // With upload disabled the step succeeds without uploading; an UNSTABLE build keeps its
        // result and uploads nothing.
        assertEquals(Result.SUCCESS, perform(serverStep(false, "app-key", "build", "", CompressionLevelType.Normal)));
        assertEquals(Result.SUCCESS, perform(clientStep(false, "app-key", new AndroidBinary("", "*.apk"))));
        assertEquals(Result.UNSTABLE, perform(serverStep(true, "app-key", "build", "", CompressionLevelType.Normal), build(Result.UNSTABLE)));
        assertEquals(Result.UNSTABLE, perform(clientStep(true, "app-key", new AndroidBinary("", "*.apk")), build(Result.UNSTABLE)));
        // Empty storage proves none of the four calls reached the server.
        assertEquals(0, storage.list().length);
    }

    @Test
    public void stepsLogNoParameterValues() throws Exception {
        write("build/app.jar", "app");
        write("out/free/app.apk", "apk");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("FLAVOR", "free");
        parameters.put("SIGNING_PASSWORD", "s3cret");
        // Adds a second parameter whose name may be logged but whose value must not be.
        AbstractBuild<?, ?> build = new AbstractBuild<Object, Object>("job", 12, 0L, new FilePath(workspace), parameters);
        assertEquals(Result.SUCCESS, perform(serverStep(true, "app-key", "build", "", CompressionLevelType.Normal), build));
        assertEquals(Result.SUCCESS, perform(clientStep(true, "app-key", new AndroidBinary("", "*.apk")), build));
        assertTrue(console.toString().contains("SIGNING_PASSWORD"));
        assertFalse(console.toString(), console.toString().contains("s3cret"));
    }

    @Test
    public void serverStepFailsWithoutAnythingToUpload() throws Exception {
        write("build/app.jar", "app");
        // A missing publish path, a pattern matching nothing and a blank app key each fail before
        // any upload.
        assertFailedWith("Publish path is not exist.", serverStep(true, "app-key", "missing", "", CompressionLevelType.Normal));
        assertFailedWith("Archived content is empty.", serverStep(true, "app-key", "build", "*.war", CompressionLevelType.Normal));
        assertFailedWith("'app key' must be set!", serverStep(true, " ", "build", "", CompressionLevelType.Normal));
        assertEquals(0, storage.list().length);
    }

    @Test
    public void refusedAppKeyFailsTheBuild() throws Exception {
        write("build/app.jar", "app");
        write("out/free/app.apk", "apk");
        // The server's refusal code reaches the console for both step kinds.
        assertFailedWith("INVALID_APP_KEY", serverStep(true, "other-key", "build", "", CompressionLevelType.Normal));
        assertFailedWith("INVALID_APP_KEY", clientStep(true, "other-key", new AndroidBinary("", "*.apk")));
        assertEquals(0, storage.list().length);
    }

    @Test
    public void clientStepNeedsExactlyOneAllowedBinary() throws Exception {
        write("out/free/app.apk", "apk");
        write("out/free/app-debug.apk", "apk");
        write("out/free/app.ipa", "ipa");
        // The relative publish path missing resolves to no directory.
        assertFailedWith("'publish path' is not exist", new TCDeployClientPublisher(true, "8", "0", "app-key", "missing",
                new AndroidBinary("", "*.apk"), "", endpoint()));
        // none.apk matches nothing, and *.apk matches both app.apk and app-debug.apk. An Android
        // include naming an ipa is refused, ** is forbidden even for Etc, and an empty include is
        // unset.
        assertFailedWith("Not found binary by include expression.", clientStep(true, "app-key", new AndroidBinary("", "none.apk")));
        assertFailedWith("Only one file can be uploaded", clientStep(true, "app-key", new AndroidBinary("", "*.apk")));
        assertFailedWith("allow Android binary includes extension: apk", clientStep(true, "app-key", new AndroidBinary("", "app.apk,app.ipa")));
        assertFailedWith("'**' glob pattern is forbidden.", clientStep(true, "app-key", new EtcBinary("", "**/app.ipa")));
        assertFailedWith("'Android binary include' must be set!", clientStep(true, "app-key", new AndroidBinary("", "")));
        assertEquals(0, storage.list().length);
    }

    @Test
    public void iosStepChecksItsMetaFile() throws Exception {
        write("out/free/app.ipa", "ipa");
        write("out/free/Info.plist", "plist");
        write("out/free/Other.plist", "plist");
        // The meta include must be set, free of **, a plist, and match a single file; *.plist
        // finds two here.
        assertFailedWith("'iOS meta file include' must be set!", clientStep(true, "app-key", new IOSBinary("", "*.ipa", "")));
        assertFailedWith("'**' glob pattern is forbidden.", clientStep(true, "app-key", new IOSBinary("", "*.ipa", "**/Info.plist")));
        assertFailedWith("allowed iOS meta file extension: plist", clientStep(true, "app-key", new IOSBinary("", "*.ipa", "Info.xml")));
        assertFailedWith("Only one file can be uploaded", clientStep(true, "app-key", new IOSBinary("", "*.ipa", "*.plist")));
        assertEquals(0, storage.list().length);
    }

    @Test
    public void compressionLevelSetsTheDeflaterLevel() throws Exception {
        StringBuilder text = new StringBuilder();
        // Seed 1 keeps the text and so the sizes the same on every run; 20000 words drawn from
        // 3000 choices compress well.
        Random random = new Random(1);
        for (int i = 0; i < 20000; i++) {
            text.append("word").append(random.nextInt(3000)).append(random.nextBoolean() ? ' ' : '\n');
        }
        write("build/data.txt", text.toString());
        long[] compressedSizes = new long[3];
        CompressionLevelType[] levels = {CompressionLevelType.Store, CompressionLevelType.Normal, CompressionLevelType.Maximum};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(Result.SUCCESS, perform(serverStep(true, "app-key", "build", "", levels[i])));
            // Each run overwrites job-12.zip under artifact 7, so the entry read is the one just
            // uploaded.
            try (ZipFile zip = new ZipFile(stored("7", "job-12.zip"))) {
                compressedSizes[i] = zip.getEntry("data.txt").getCompressedSize();
            }
        }
        // At the Store level the deflated entry ends slightly larger than the ASCII text, while
        // each higher level must shrink it further.
        assertTrue(compressedSizes[0] > text.length());
        assertTrue(compressedSizes[1] < compressedSizes[0]);
        assertTrue(Arrays.toString(compressedSizes), compressedSizes[2] < compressedSizes[1]);
    }
}
