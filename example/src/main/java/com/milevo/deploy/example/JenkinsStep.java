package com.milevo.deploy.example;

import com.milevo.deploy.plugin.jenkins.upload.TCDeployClientPublisher;
import com.milevo.deploy.plugin.jenkins.upload.TCDeployServerPublisher;
import com.milevo.deploy.plugin.jenkins.upload.clientbinary.ClientBinary;
import com.milevo.deploy.plugin.jenkins.upload.compress.CompressionLevelType;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractBuild;
import hudson.model.BuildListener;
import hudson.model.Result;
import hudson.tasks.Publisher;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Does Jenkins' part for one post-build step of the plug-in: makes the publisher from the job's
 * form through its @DataBoundConstructor, makes a build, calls perform, marks the build FAILURE
 * when perform returns false (as Jenkins does), and prints the console and the build's result.
 * <p>
 * Arguments are name=value: the constructor parameters, where clientBinary=AndroidBinary, IOSBinary
 * or EtcBinary makes the client step and the binary takes its own parameters from the same list;
 * then the build's project, number, workspace, and param.NAME=VALUE for each build parameter.
 */
public class JenkinsStep {

    public static void main(String[] args) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        Map<String, String> buildParameters = new HashMap<String, String>();
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (name.startsWith("param.")) {
                buildParameters.put(name.substring("param.".length()), value);
            } else {
                form.put(name, value);
            }
        }

        Publisher publisher = (Publisher) bind(form.containsKey("clientBinary") ? TCDeployClientPublisher.class : TCDeployServerPublisher.class, form);
        AbstractBuild<?, ?> build = new AbstractBuild<Object, Object>(valueOf(form, "project", "example"),
                Integer.parseInt(valueOf(form, "number", "1")), System.currentTimeMillis(),
                new FilePath(new File(valueOf(form, "workspace", "."))), buildParameters);
        BuildListener listener = new BuildListener() {
            @Override
            public PrintStream getLogger() {
                return System.out;
            }
        };

        if (!publisher.perform(build, new Launcher(), listener)) {
            build.setResult(Result.FAILURE);
        }
        System.out.println("Finished: " + build.getResult());
    }

    /**
     * Makes the type through its @DataBoundConstructor from the form values named as its
     * parameters, as Jenkins binds a job's form. An absent text is empty, as in a sent form.
     */
    private static Object bind(Class<?> type, Map<String, String> form) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(DataBoundConstructor.class)) {
                Parameter[] parameters = constructor.getParameters();
                Object[] values = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    Class<?> parameterType = parameters[i].getType();
                    String value = valueOf(form, parameters[i].getName(), "");
                    if (parameterType == Boolean.class) {
                        values[i] = Boolean.valueOf(value);
                    } else if (parameterType == CompressionLevelType.class) {
                        values[i] = value.isEmpty() ? CompressionLevelType.Normal : CompressionLevelType.valueOf(value);
                    } else if (parameterType == ClientBinary.class) {
                        values[i] = bind(Class.forName(ClientBinary.class.getPackage().getName() + "." + value), form);
                    } else {
                        values[i] = value;
                    }
                }
                return constructor.newInstance(values);
            }
        }
        throw new IllegalArgumentException(type + " has no @DataBoundConstructor");
    }

    private static String valueOf(Map<String, String> form, String name, String defaultValue) {
        return form.containsKey(name) ? form.get(name) : defaultValue;
    }
}
