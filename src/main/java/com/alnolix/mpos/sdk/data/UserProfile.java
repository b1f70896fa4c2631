/*
 * Groups a user's profile: chain, store and terminal IDs together with configuration, session,
 * user info, processor and capabilities objects, all given at construction. Each getter returns
 * its final field unchanged, and toString prints them, calling each nested object's own toString.
 */
package com.alnolix.mpos.sdk.data;

public class UserProfile {
    public final String chainId;
    public final Configuration configuration;
    public final Session session;
    public final String storeId;
    public final String terminalId;
    public final UserInfo userInfo;
    public final Processor processor;
    /**
     * Not final and not a constructor parameter: every instance starts at "1", can be reassigned
     * directly, has no getter and is read here only by toString.
     */
    public String version = "1";
    public final Capabilities capabilities;

    public UserProfile(String chainId, Configuration configuration, Session session, String storeId, String terminalId, UserInfo userInfo, Processor processor, Capabilities capabilities) {
        this.chainId = chainId;
        this.configuration = configuration;
        this.session = session;
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.userInfo = userInfo;
        this.processor = processor;
        this.capabilities = capabilities;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public String getChainId() {
        return chainId;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Processor getProcessor() {
        return processor;
    }

    public Session getSession() {
        return session;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        // capabilities is wrapped in single quotes like the String fields, even though it is an
        // object.
        return "UserProfile{" +
                "chainId='" + chainId + '\'' +
                ", configuration=" + configuration +
                ", session=" + session +
                ", storeId='" + storeId + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", userInfo=" + userInfo +
                ", processor=" + processor +
                ", version='" + version + '\'' +
                ", capabilities='" + capabilities + '\'' +
                '}';
    }

}
