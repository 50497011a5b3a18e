package jenkins.model;

import hudson.DescriptorExtensionList;
import hudson.Extension;
import hudson.model.Describable;
import hudson.model.Descriptor;

import java.util.ArrayList;
import java.util.List;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: holds the
 * descriptors of the {@link Extension} classes on the class path, each made once.
 */
public class Jenkins {

    private static Jenkins instance;

    private final List<Descriptor<?>> descriptors = new ArrayList<Descriptor<?>>();

    public static synchronized Jenkins getInstance() {
        if (instance == null) {
            instance = new Jenkins();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class, Jenkins.class.getClassLoader())) {
                try {
                    Object extension = item.instance();
                    if (extension instanceof Descriptor) {
                        instance.descriptors.add((Descriptor<?>) extension);
                    }
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return instance;
    }

    /**
     * The descriptor of exactly this class, or null.
     */
    @SuppressWarnings("rawtypes")
    public Descriptor getDescriptor(Class<? extends Describable> type) {
        for (Descriptor<?> descriptor : descriptors) {
            if (descriptor.clazz == type) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * The descriptors of the subclasses of type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Describable<T>, D extends Descriptor<T>> DescriptorExtensionList<T, D> getDescriptorList(Class<T> type) {
        DescriptorExtensionList<T, D> list = new DescriptorExtensionList<T, D>();
        for (Descriptor<?> descriptor : descriptors) {
            if (type.isAssignableFrom(descriptor.clazz)) {
                list.add((D) descriptor);
            }
        }
        return list;
    }
}
