package com.daltetra.dip.hadoop.azure;

import static com.daltetra.dip.hadoop.azure.RemoteDSSOAuth2Provider.*;
import static org.junit.Assert.*;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.azurebfs.AbfsConfiguration;
import org.apache.hadoop.fs.azurebfs.oauth2.AzureADToken;
import org.junit.Test;

public class RemoteDSSOAuth2ProviderTest {

    private static final String ACCOUNT = "acct.dfs.core.windows.net";

    private static final long IN_ONE_HOUR = System.currentTimeMillis() + 3600000;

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

    @Test
    public void hostGetsConfiguredTokenAndAccountKeyWins() throws Exception {
        AzureADToken token = hostToken(conf(CONFIG_ACCESS_TOKEN, "plain", CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + IN_ONE_HOUR));
        assertEquals("plain", token.getAccessToken());
        assertEquals(IN_ONE_HOUR, token.getExpiry().getTime());
        token = hostToken(conf(CONFIG_ACCESS_TOKEN, "plain", CONFIG_ACCESS_TOKEN + "." + ACCOUNT, "specific",
                CONFIG_ACCESS_TOKEN_EXPIRES_ON, "" + IN_ONE_HOUR));
        assertEquals("specific", token.getAccessToken());
    }
}
