// Stand-in of Votifier's type com.vexsoftware.votifier.model.Vote: one vote from a server list, as the stand-in Votifier plugin makes it.
package com.vexsoftware.votifier.model;

public class Vote {
    private final String serviceName;
    private final String username;

    public Vote(String serviceName, String username) {
        this.serviceName = serviceName;
        this.username = username;
    }

    /** The server list the vote came from. */
    public String getServiceName() { return serviceName; }

    /** The name the voter typed on that list. */
    public String getUsername() { return username; }
}
