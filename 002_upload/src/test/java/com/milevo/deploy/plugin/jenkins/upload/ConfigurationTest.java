/*
 * Checks the plug-in's configuration surface without running a build. It verifies that Jenkins
 * finds the three client binary descriptors, and that the descriptors' doCheck and doFill methods
 * answer as the forms expect. It also verifies that each config.jelly view binds exactly the
 * parameters of its type's @DataBoundConstructor and names only descriptor methods that exist. The
 * two publisher fields serve as entry points to their descriptors.
 */
package com.milevo.deploy.plugin.jenkins.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milevo.deploy.plugin.jenkins.upload.clientbinary.AndroidBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.ClientBinaryDescriptor;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.EtcBinary;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.IOSBinary;
import com.milevo.deploy.plugin.jenkins.upload.compress.CompressionLevelType;

import hudson.model.Descriptor;
import hudson.util.FormValidation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import jenkins.model.Jenkins;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.kohsuke.stapler.DataBoundConstructor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The job configuration: descriptors found through @Extension, form checks and views.
 */
public class ConfigurationTest {

    /**
     * Built only to reach descriptors. The client step's IOSBinary gives the test its IOSBinary
     * descriptor.
     */
    private final TCDeployServerPublisher serverStep = new TCDeployServerPublisher(true, "1", "0", "", "k", "", "p", "", "", "",
            CompressionLevelType.Normal, "e");
    private final TCDeployClientPublisher clientStep = new TCDeployClientPublisher(true, "1", "0", "k", "p",
            new IOSBinary("", "*.ipa", "*.plist"), "", "e");

    @Test
    public void descriptorsAreFoundThroughExtension() {
        Set<Class<?>> kinds = new HashSet<Class<?>>();
        // Collects each descriptor's clazz in a set, so the equality below demands exactly these
        // three types, no fewer and no extra.
        for (ClientBinaryDescriptor descriptor : clientStep.getDescriptor().getClientBinaryDescriptors()) {
            kinds.add(descriptor.clazz);
        }
        assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(AndroidBinary.class, IOSBinary.class, EtcBinary.class)), kinds);
        assertNotNull(serverStep.getDescriptor());
        // A binary's descriptor is the nested DescriptorImpl of its own class.
        assertTrue(clientStep.getClientBinary().getDescriptor() instanceof IOSBinary.DescriptorImpl);
    }

    @Test
    public void formChecksRejectWrongValues() {
        TCDeployServerPublisher.DescriptorImpl server = serverStep.getDescriptor();
        // Empty artifactId, app key and publish path are errors. For the archive name, "a.txt" has
        // the wrong extension and "a.zip" has only one character before the dot, while an empty
        // name and "ab.ZIP" pass.
        assertKinds(FormValidation.Kind.ERROR, server.doCheckArtifactId(""), server.doCheckAppKey(""), server.doCheckPublishPath(""),
                server.doCheckArchiveFileName("a.txt"), server.doCheckArchiveFileName("a.zip"));
        assertKinds(FormValidation.Kind.OK, server.doCheckArchiveFileName(""), server.doCheckArchiveFileName("ab.ZIP"));
        // A list comparison, so the select offers the levels in this order.
        assertEquals(Arrays.asList("Normal", "Store", "Maximum"), server.doFillCompressionLevelTypeItems());

        ClientBinaryDescriptor android = (ClientBinaryDescriptor) new AndroidBinary("", "").getDescriptor();
        IOSBinary.DescriptorImpl ios = (IOSBinary.DescriptorImpl) clientStep.getClientBinary().getDescriptor();
        ClientBinaryDescriptor etc = (ClientBinaryDescriptor) new EtcBinary("", "").getDescriptor();
        // Android refuses an empty include, a ** pattern and a list naming an ipa. iOS refuses an
        // apk include and an empty or non-plist meta include. Etc refuses ** and a version with
        // the unknown ${NOPE}, but accepts any file name and ${build_number} in lower case.
        assertKinds(FormValidation.Kind.ERROR, android.doCheckBinaryIncludes(""), android.doCheckBinaryIncludes("**/*.apk"),
                android.doCheckBinaryIncludes("*.apk,*.ipa"), ios.doCheckBinaryIncludes("*.apk"), ios.doCheckMetaFileIncludes(""),
                ios.doCheckMetaFileIncludes("*.xml"), etc.doCheckBinaryIncludes("**"), etc.doCheckArtifactVersion("${BUILD_NUMBER}-${NOPE}"));
        assertKinds(FormValidation.Kind.OK, android.doCheckBinaryIncludes("*.apk"), ios.doCheckMetaFileIncludes("*.plist"),
                etc.doCheckBinaryIncludes("any.thing"), etc.doCheckArtifactVersion("${build_number}"));
    }

    private static void assertKinds(FormValidation.Kind kind, FormValidation... validations) {
        for (FormValidation validation : validations) {
            // The validation's text becomes the assertion message, so a failure shows what the
            // check said.
            assertEquals(validation.toString(), kind, validation.kind);
        }
    }

    @Test
    public void viewsBindEveryConstructorParameterAndUseTheirDescriptorsChecks() throws Exception {
        for (Class<?> type : Arrays.asList(TCDeployServerPublisher.class, TCDeployClientPublisher.class, AndroidBinary.class,
                IOSBinary.class, EtcBinary.class)) {
            assertView(type);
        }
        // The help page sits under a ClientBinary folder next to AndroidBinary's package, and must
        // mention every Expression as ${NAME}.
        URL help = AndroidBinary.class.getResource("ClientBinary/help-artifactVersion.html");
        // The \z delimiter makes the first token the whole stream.
        String text = new Scanner(help.openStream(), "UTF-8").useDelimiter("\\z").next();
        for (DefinedValueStringParser.Expression expression : DefinedValueStringParser.Expression.values()) {
            assertTrue(expression.name(), text.contains("${" + expression.name() + "}"));
        }
    }

    /**
     * Finds the type's view as Jenkins does, on the type or its nearest superclass.
     */
    @SuppressWarnings("unchecked")
    private static void assertView(Class<?> type) throws Exception {
        URL view = null;
        for (Class<?> c = type; view == null; c = c.getSuperclass()) {
            view = c.getResource(c.getSimpleName() + "/config.jelly");
        }
        // The descriptor's runtime class is taken, so its own methods such as doFill and get
        // accessors can be looked up by name.
        Class<? extends Descriptor<?>> descriptor = (Class<? extends Descriptor<?>>) Jenkins.getInstance().getDescriptor((Class) type).getClass();

        Set<String> fields = new TreeSet<String>();
        // Parsing without namespace awareness keeps prefixed tag names such as f:select. The *
        // query returns every element at any depth in document order.
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(view.openStream()).getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.hasAttribute("field")) {
                fields.add(element.getAttribute("field"));
            }
            if (element.getTagName().equals("f:select")) {
                // A select's field sits on its parent entry, so a parent field
                // compressionLevelType requires doFillCompressionLevelTypeItems; getMethod throws
                // NoSuchMethodException, failing the test, when it is absent.
                descriptor.getMethod("doFill" + StringUtils.capitalize(((Element) element.getParentNode()).getAttribute("field")) + "Items");
            }
            if (element.hasAttribute("descriptors")) {
                // For example, ${descriptor.clientBinaryDescriptors} becomes
                // clientBinaryDescriptors, then getClientBinaryDescriptors must exist.
                descriptor.getMethod("get" + StringUtils.capitalize(element.getAttribute("descriptors").replaceAll("\\$\\{descriptor\\.(\\w+)\\}", "$1")));
            }
        }

        Set<String> parameters = new TreeSet<String>();
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                for (Parameter parameter : constructor.getParameters()) {
                    // getName yields real names only when classes keep parameter names; otherwise
                    // it gives arg0, arg1 and the sets below differ.
                    parameters.add(parameter.getName());
                }
            }
        }
        // Set equality: every constructor parameter has a field in the view, and the view has no
        // field the constructor lacks.
        assertEquals(view.toString(), parameters, fields);
        for (Method method : descriptor.getMethods()) {
            if (method.getName().startsWith("doCheck")) {
                // substring(7) drops "doCheck", so doCheckMetaFileIncludes needs a field named
                // metaFileIncludes in the view.
                assertTrue(view + " " + method.getName(), fields.contains(StringUtils.uncapitalize(method.getName().substring(7))));
            }
        }
    }
}
