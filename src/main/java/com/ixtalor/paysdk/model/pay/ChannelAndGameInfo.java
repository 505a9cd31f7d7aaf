/*
 * Supplies the channel and game identity for the SDK, read once from PackageConfig when the
 * singleton is first created. Each getter except getVersion falls back to SdkDomain when its
 * stored value is empty and caches the result. A later call can therefore return a value the
 * constructor did not have. PayModel checks isComplete before paying and copies these values onto
 * the order.
 */
package com.ixtalor.paysdk.model.pay;

import android.text.TextUtils;

import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.util.PackageConfig;

/*
 * 各种信息全局存储
 * */
public class ChannelAndGameInfo {
    /**
     * Created lazily without synchronization. The private constructor leaves getInstance as the
     * only way to obtain it.
     */
    private static ChannelAndGameInfo instance;
    private String channelId;
    private String channelName;
    private String gameId;
    private String gameName;
    private String version;

    /**
     * PackageConfig is consulted only here, so each field starts from whatever the config held
     * when the singleton was first requested.
     */
    private ChannelAndGameInfo() {
        PackageConfig config = new PackageConfig();
        channelId = config.getPromoteId();
        channelName = config.getPromoteAccount();
        gameId = config.getGameId();
        gameName = config.getGameName();
        version = config.getVersion();
    }

    public static ChannelAndGameInfo getInstance() {
        if (instance == null) {
            instance = new ChannelAndGameInfo();
        }
        return instance;
    }

    public String getChannelId() {
        // TextUtils.isEmpty covers both null and "", so a blank promote id is replaced by
        // SdkDomain's value. If SdkDomain also returns empty, the lookup repeats on every call.
        // The three getters below follow the same pattern.
        if (TextUtils.isEmpty(channelId)) {
            channelId = SdkDomain.getInstance().getPromoteId();
        }
        return channelId;
    }

    public String getChannelName() {
        if (TextUtils.isEmpty(channelName)) {
            channelName = SdkDomain.getInstance().getPromoteAccount();
        }
        return channelName;
    }

    public String getGameId() {
        if (TextUtils.isEmpty(gameId)) {
            gameId = SdkDomain.getInstance().getGameId();
        }
        return gameId;
    }

    public String getGameName() {
        if (TextUtils.isEmpty(gameName)) {
            gameName = SdkDomain.getInstance().getGameName();
        }
        return gameName;
    }

    /**
     * The version has no SdkDomain fallback, so it keeps whatever PackageConfig supplied, even
     * when that is empty.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Calls the getters, so the check itself may fill empty fields from SdkDomain. The version is
     * not part of the check.
     */
    public boolean isComplete() {
        // The check short-circuits on the first empty value, so later getters, and their SdkDomain
        // lookups, are skipped in that case.
        if (TextUtils.isEmpty(getGameId()) || TextUtils.isEmpty(getGameName()) || TextUtils.isEmpty(getChannelId()) ||
                TextUtils.isEmpty(getChannelName())) {
            return false;
        }
        return true;
    }

    /**
     * Goes through the getters, so printing can trigger the SdkDomain lookup. The version is
     * omitted.
     */
    @Override
    public String toString() {
        return "ChannelAndGameInfo{" +
                "channelId='" + getChannelId() + '\'' +
                ", channelName='" + getChannelName() + '\'' +
                ", gameId='" + getGameId() + '\'' +
                ", gameName='" + getGameName() + '\'' +
                '}';
    }
}
