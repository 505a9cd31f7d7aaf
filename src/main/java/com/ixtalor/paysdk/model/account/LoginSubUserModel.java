/*
 * Keeps the logged-in sub-account in a single LoginUser held by a lazily created singleton.
 * Setters copy values into that store and skip null strings. Getters return "" or 0 only when the
 * store itself is null; otherwise they return whatever LoginUser holds. clearLocalSubUser empties
 * the store and calls XTApiFactory's offline only when a sub-user token is present. OffLineModel
 * and PayModel both require a non-empty token here before they proceed.
 */
package com.ixtalor.paysdk.model.account;

import android.content.Context;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.model.LoginUser;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

/*
* 小号数据
* */
public class LoginSubUserModel {
    /**
     * The store is public and reassignable, so outside code can replace it or set it to null.
     * Every accessor below therefore checks for null.
     */
    public LoginUser subUserStore = null;
    private static LoginSubUserModel instance;

    /**
     * The constructor is public, so new LoginSubUserModel() gets its own store, separate from the
     * one held by the singleton.
     */
    public LoginSubUserModel() {
        this.subUserStore = new LoginUser();
    }

    public static LoginSubUserModel getInstance() {
        if (instance == null) {
            instance = new LoginSubUserModel();
        }
        return instance;
    }

    /**
     * Replaces the store with an empty LoginUser and then tells XTApiFactory to go offline. The
     * context argument is not used.
     */
    public void resetStore(Context context) {
        this.subUserStore = new LoginUser();
        XTApiFactory.getInstance().offline();
    }

    /**
     * 清理本地小号信息
     */
    public void clearLocalSubUser(Context context){
        // The token check reads the singleton, while resetStore below acts on this instance. The
        // two are the same object only when this method is called on the singleton.
        LoginSubUserModel subUserModel=LoginSubUserModel.getInstance();
        // An empty or null token means no sub-user is stored, so offline() is not triggered.
        if (StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
            //无需删除本地登录状态
            return;
        }
        resetStore(context);
        //重置本地已登录的小号信息
        Logger.error("LoginSubUserModel","已清理本地小号信息");
    }

    //设置subUserNick信息
    public void setSubUserNick(String subUserNick) {
        // A null argument is ignored, so a setter cannot clear a value. Only resetStore wipes the
        // stored fields.
        if (subUserStore != null && subUserNick != null) {
            this.subUserStore.setNickname(subUserNick);
        }
    }

    //获取token信息
    public String getSubUserToken() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getPlayToken();
        }
    }

    //设置subUserUid信息
    public void setSubUserUid(String subUserUid) {
        if (subUserStore != null && subUserUid != null) {
            this.subUserStore.setUid(subUserUid);
        }
    }

    //获取subUserNick信息
    public String getSubUserNick() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getNickname();
        }
    }

    //设置subUserToken信息
    public void setSubUserToken(String subUserToken) {
        if (subUserStore != null && subUserToken != null) {
            this.subUserStore.setPlayToken(subUserToken);
        }
    }

    //获取subUserUid信息
    public String getSubUserUid() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getUid();
        }
    }

    //设置SubUserRealName信息
    public void setSubUserRealName(String subUserRealName) {
        if (subUserStore != null && subUserRealName != null) {
            this.subUserStore.setRealname(subUserRealName);
        }
    }

    //设置SubUserCode信息
    public void setSubUserCode(int subUserCode) {
        // The parameter is an int, so only the store needs a null check.
        if (subUserStore != null) {
            this.subUserStore.setCode(subUserCode);
        }
    }

    //获取subUserCode信息
    public int getSubUserCode() {
        // Returns 0 when there is no store, which a caller cannot tell apart from a stored code of
        // 0.
        if (subUserStore == null) {
            return 0;
        } else {
            return subUserStore.getCode();
        }
    }

    //设置SubUserIdcard信息
    public void setSubUserIdcard(String subUserIdcard) {
        if (subUserStore != null && subUserIdcard != null) {
            this.subUserStore.setIdcard(subUserIdcard);
        }
    }

    public String getSubUserRealName() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getRealname();
        }
    }

    public String getSubUserIdcard() {
        if (subUserStore == null) {
            return "";
        } else {
            return subUserStore.getIdcard();
        }
    }
}
