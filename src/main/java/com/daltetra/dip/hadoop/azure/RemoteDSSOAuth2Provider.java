/*
 * Supplies OAuth2 access tokens to the Hadoop Azure filesystem through the
 * CustomTokenProviderAdaptee hooks. initialize stores the configuration and account name and may
 * seed a cached token from configuration. getAccessToken and getExpiryTime both go through
 * getFreshToken, which reuses the cached token while more than five minutes remain before it
 * expires and otherwise fetches a new one. The fetch calls a static refreshCredentials method by
 * reflection and reads the token and its expiry from the returned JSON. Every property lookup
 * prefers a key suffixed with the account name over the plain key.
 */
package com.daltetra.dip.hadoop.azure;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.azurebfs.extensions.CustomTokenProviderAdaptee;
import org.apache.hadoop.fs.azurebfs.oauth2.AzureADToken;
import org.apache.log4j.Logger;

public class RemoteDSSOAuth2Provider implements CustomTokenProviderAdaptee {

    private static Logger logger = Logger.getLogger(RemoteDSSOAuth2Provider.class);

    private static DateTimeFormatter dateFormat=DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    public static final String CONFIG_ACCESS_TOKEN_INITIAL_REFRESH = "fs.azure.account.oauth2.access.token.force.initial.refresh";
    public static final String CONFIG_ACCESS_TOKEN = "fs.azure.account.oauth2.access.token";
    public static final String CONFIG_ACCESS_TOKEN_EXPIRES_ON = "fs.azure.account.oauth2.access.token.expires.on";
    public static final String CONFIG_CONNECTION_NAME = "fs.azure.account.oauth2.dss.connection.name";
    public static final String CONFIG_PROJECT_KEY = "fs.azure.account.oauth2.dss.project.key";

    private Configuration config;

    private String accountName;

    /**
     * Cached token shared by both getters; null until initialize seeds it or the first fetch fills
     * it.
     */
    private AzureADToken token;

    public RemoteDSSOAuth2Provider() {
        logger.info("Getting access tokens from remote DSS");
    }

    /**
     * Returns def when the value is missing or empty, so an empty configured value counts as
     * unset.
     */
    private String getProp(String key, String def) {
        String val = getProp(key);
        if (val != null && !val.isEmpty()) return val;
        return def;
    }

    /**
     * For account myacct, key.myacct is read first and the bare key is used only when that is
     * absent (null); an empty account-specific value is returned as is. Returns null before
     * initialize sets config.
     */
    private String getProp(String key) {
        if (config == null) return null;
        String val=null;
        if (accountName != null && !accountName.isEmpty()) {
            String specificKey = key + "." +accountName;
            val = config.get(specificKey);
        }
        if (val == null) {
            val = config.get(key);
        }
        return val;
    }

    @Override
    public void initialize( Configuration configuration, String accountName ) throws IOException {
        config = configuration;
        this.accountName = accountName;
        logger.info("Config set, account name is "+accountName);

        // Start with the token from config, unless an initial refresh is forced
        if (config != null &&!"true".equals(getProp(CONFIG_ACCESS_TOKEN_INITIAL_REFRESH)) && getProp(CONFIG_ACCESS_TOKEN,"").length() > 0) {
            logger.info("Starting with token from config");
            String accessTokenValue = getProp(CONFIG_ACCESS_TOKEN);
            // A missing or unparsable expiry leaves -1, giving Date(-1), so the first
            // getFreshToken call treats the seeded token as expired and refreshes.
            long accessTokenExpiresOn = -1;
            try {
                accessTokenExpiresOn = Long.parseLong(getProp(CONFIG_ACCESS_TOKEN_EXPIRES_ON,"-1"));
            } catch ( Exception e ) {
                logger.warn("Invalid token expiration value",e);
            }
            token = new AzureADToken();
            token.setAccessToken(accessTokenValue);
            token.setExpiry(new Date(accessTokenExpiresOn));
        }

    }

    @Override
    public String getAccessToken() throws IOException {
        return getFreshToken().getAccessToken();
    }

    @Override
    public Date getExpiryTime() {
        return getFreshToken().getExpiry();
    }

    private AzureADToken getFreshToken() {
        if (token != null) {
            // With this five-minute margin, a token expiring at now+4 min is replaced, while one
            // expiring at now+6 min is reused.
            long approximatelyNow = System.currentTimeMillis() + (1000 * 60 * 5);//now (plus 5 minutes to be safe)
            if (token.getExpiry().getTime() >= approximatelyNow) return token;
        }
        // connectionName is null when not configured and is passed through unchanged.
        String connectionName =getProp(CONFIG_CONNECTION_NAME);
        String projectKey = getProp(CONFIG_PROJECT_KEY,"__DKU_ANY_PROJECT__");

        try {
            Class cloudStorageConnectionClazz;
            try {
                // Tries this class's loader first and then the thread context loader, so the class
                // is found whichever of the two holds it.
                cloudStorageConnectionClazz = this.getClass().getClassLoader().loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
            } catch ( ClassNotFoundException ex ) {
                logger.warn("Class not found in hadoop's classloader");
                // Fall back to the thread context classloader
                cloudStorageConnectionClazz = Thread.currentThread().getContextClassLoader().loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
            }

            Method refreshCredentialsMethod = cloudStorageConnectionClazz.getDeclaredMethod("refreshCredentials",String.class,String.class,boolean.class,boolean.class);
            // Invoked with a null receiver, so refreshCredentials must be static.
            JsonObject creds = (JsonObject)refreshCredentialsMethod.invoke(null, connectionName,projectKey,true,true);
            logger.info("Retrieved creds from remote");
            AzureADToken newToken = new AzureADToken();
            newToken.setAccessToken(creds.get("oauth2AccessToken").getAsString());
            // The expiry value goes straight into Date(long), so it is taken as epoch
            // milliseconds.
            newToken.setExpiry(new Date(creds.get("oauth2AccessTokenExpiresOn").getAsLong()));
            token = newToken;
            return token;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Failures from the reflective call, including exceptions thrown inside
            // refreshCredentials and wrapped in InvocationTargetException, surface as an unchecked
            // exception because getExpiryTime declares no checked exceptions.
            throw new RuntimeException("Can't access remote creds",e);
        }
    }

}
