package hudson;

import hudson.remoting.VirtualChannel;

/**
 * Stand-in for Jenkins core (stubs/jenkins-core), written from the calls of 002_upload: builds run
 * on this machine, so there is no channel to another one.
 */
public class Launcher {

    public VirtualChannel getChannel() {
        return null;
    }
}
