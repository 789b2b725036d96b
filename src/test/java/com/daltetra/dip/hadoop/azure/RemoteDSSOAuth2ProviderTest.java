/*
 * Tests RemoteDSSOAuth2Provider both directly and as ABFS loads it through AbfsConfiguration with
 * the Custom auth type. Fetched tokens come from the stubbed refreshCredentials as
 * connection@project:random-id. The tests therefore read a token's prefix to tell a fetched token
 * from a configured one.
 */
package com.daltetra.dip.hadoop.azure;

import static com.daltetra.dip.hadoop.azure.RemoteDSSOAuth2Provider.*;
import static org.junit.Assert.*;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.azurebfs.AbfsConfiguration;
import org.apache.hadoop.fs.azurebfs.oauth2.AzureADToken;
import org.junit.Test;

public class RemoteDSSOAuth2ProviderTest {

    private static final String ACCOUNT = "acct.dfs.core.windows.net";

    /**
     * Computed once at class load, an hour ahead, so as a configured expiry it is far from
     * expiring in every test.
     */
    private static final long IN_ONE_HOUR = System.currentTimeMillis() + 3600000;

    /**
     * Arguments alternate key, value, so an odd count throws ArrayIndexOutOfBoundsException; false
     * skips default resources, leaving only these keys and the two provider settings.
     */
    private static Configuration conf(String... keysAndValues) {
        Configuration conf = new Configuration(false);
        conf.set("fs.azure.account.auth.type", "Custom");
        conf.set("fs.azure.account.oauth.provider.type", RemoteDSSOAuth2Provider.class.getName());
        for (int i = 0; i < keysAndValues.length; i += 2) conf.set(keysAndValues[i], keysAndValues[i + 1]);
        return conf;
    }

    private static AzureADToken hostToken(Configuration conf) throws Exception {
        return new AbfsConfiguration(conf, ACCOUNT).getTokenProvider().getToken();
    }

    private static RemoteDSSOAuth2Provider provider(Configuration conf) throws IOException {
        RemoteDSSOAuth2Provider provider = new RemoteDSSOAuth2Provider();
        provider.initialize(conf, ACCOUNT);
        return provider;
    }

    @Test
    public void hostGetsConfiguredTokenAndAccountKeyWins() throws Exception {
        AzureADToken token = hostToken(conf(CONFIG_ACCESS_TOKEN, "plain", CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + IN_ONE_HOUR));
        assertEquals("plain", token.getAccessToken());
        assertEquals(IN_ONE_HOUR, token.getExpiry().getTime());
        // Both the plain key and the key suffixed with the account are set, and the suffixed one
        // must win.
        token = hostToken(conf(CONFIG_ACCESS_TOKEN, "plain", CONFIG_ACCESS_TOKEN + "." + ACCOUNT, "specific",
                CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + IN_ONE_HOUR));
        assertEquals("specific", token.getAccessToken());
    }

    @Test
    public void hostGetsFetchedTokenWithoutConfiguredOne() throws Exception {
        AzureADToken token = hostToken(conf(CONFIG_CONNECTION_NAME, "adls", CONFIG_PROJECT_KEY, "SALES"));
        assertTrue(token.getAccessToken().startsWith("adls@SALES:"));
        // 3500000 ms leaves 100 seconds of slack under the stub's one-hour expiry.
        assertTrue(token.getExpiry().getTime() > System.currentTimeMillis() + 3500000);
    }

    @Test
    public void fetchesInsteadOfForcedExpiringOrUnparsableToken() throws Exception {
        // Each case sets a configured token that must still be bypassed: a forced initial refresh,
        // an expiry only 240000 ms (four minutes) away, and an expiry that is not a number.
        String[][] cases = {
                {CONFIG_ACCESS_TOKEN_INITIAL_REFRESH, "true", CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + IN_ONE_HOUR},
                {CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + (System.currentTimeMillis() + 240000)},
                {CONFIG_ACCESS_TOKEN_EXPIRES_ON, "soon"}};
        for (String[] keysAndValues : cases) {
            Configuration conf = conf(keysAndValues);
            conf.set(CONFIG_ACCESS_TOKEN, "configured");
            conf.set(CONFIG_CONNECTION_NAME, "adls");
            assertTrue(provider(conf).getAccessToken().startsWith("adls@"));
        }
    }

    @Test
    public void reusesFetchedTokenAndDefaultsProjectKey() throws Exception {
        // The empty project key must be replaced by __DKU_ANY_PROJECT__, as the prefix check below
        // shows.
        RemoteDSSOAuth2Provider provider = provider(conf(CONFIG_CONNECTION_NAME, "adls", CONFIG_PROJECT_KEY, ""));
        String first = provider.getAccessToken();
        assertTrue(first.startsWith("adls@__DKU_ANY_PROJECT__:"));
        // Each stub call adds a fresh random UUID, so an equal string proves the second call
        // reused the first token.
        assertEquals(first, provider.getAccessToken());
    }

    @Test
    public void refusalOfMissingConnectionReachesCaller() throws Exception {
        try {
            // With no connection name the stub throws IllegalArgumentException, which must arrive
            // two causes deep under this RuntimeException.
            provider(conf()).getExpiryTime();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Can't access remote creds", e.getMessage());
            assertTrue(e.getCause().getCause() instanceof IllegalArgumentException);
        }
    }
}
