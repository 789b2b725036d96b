// Stand-in for the class of the platform that runs the provider in production and holds its
// connections. It is on the test and run class path only, never in the jar.
package com.daltetra.dip.connections;

import com.google.gson.JsonObject;

import java.util.UUID;

public abstract class AbstractCloudStorageConnection {

    public static JsonObject refreshCredentials(String connectionName, String projectKey, boolean flag1, boolean flag2) {
        if (connectionName == null || connectionName.isEmpty()) throw new IllegalArgumentException("No connection named " + connectionName);
        JsonObject creds = new JsonObject();
        creds.addProperty("oauth2AccessToken", connectionName + "@" + projectKey + ":" + UUID.randomUUID());
        creds.addProperty("oauth2AccessTokenExpiresOn", System.currentTimeMillis() + 3600000);
        return creds;
    }
}
