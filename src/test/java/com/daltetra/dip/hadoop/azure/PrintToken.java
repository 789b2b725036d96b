/*
 * Prints the access token and expiry that the token provider configured in hadoop-azure returns
 * for the account named by the first argument. ToolRunner first moves generic Hadoop options such
 * as -D key=value into the configuration, and run gets only the arguments left over.
 */
package com.daltetra.dip.hadoop.azure;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.azurebfs.AbfsConfiguration;
import org.apache.hadoop.fs.azurebfs.oauth2.AzureADToken;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Example: asks hadoop-azure for a token for the account given, as ABFS does, and prints it.
 */
public class PrintToken extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new PrintToken(), args));
    }

    @Override
    public int run(String[] args) throws Exception {
        // args[0] must be the account name; with no arguments left this throws before any provider
        // is built.
        AzureADToken token = new AbfsConfiguration(getConf(), args[0]).getTokenProvider().getToken();
        System.out.println("Access token: " + token.getAccessToken());
        System.out.println("Expires: " + token.getExpiry());
        return 0;
    }
}
