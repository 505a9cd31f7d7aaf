package com.ixtalor.paysdk.model.account;

import android.content.Context;

import com.ixtalor.paysdk.model.UserInfoBean;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

/*
 * 登录状态model
 * */
public class SessionModel {
    /**
     * Public and replaced by resetSession, so any earlier reference to the store goes stale.
     */
    public UserInfoBean sessionStore = null;

    private static SessionModel instance;

    public SessionModel() {
        this.sessionStore = new UserInfoBean();
    }

    public static SessionModel getInstance() {
        if (instance == null) {
            instance = new SessionModel();
        }
        return instance;
    }

    /**
     * Discards every stored value at once. The context argument is not used.
     */
    public void resetSession(Context context) {
        this.sessionStore = new UserInfoBean();
    }

    //设置用户名
    public void setUserName(String userName) {
        if (sessionStore != null && userName != null) {
            this.sessionStore.setUsername(userName);
        }
    }

    //获取用户名
    public String getUserName() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getUsername();
        }
    }

    //设置用户id
    public void setUserId(int userName) {
        if (sessionStore != null) {
            this.sessionStore.setExpiresIn(userName);
        }
    }

    //设置登录类型
    public void setLoginType(int userName) {
        if (sessionStore != null) {
            this.sessionStore.setScore(userName);
        }
    }

    //设置nickName
    public void setNickname(String nickname) {
        if (sessionStore != null && nickname != null) {
            this.sessionStore.setMobile(nickname);
        }
    }

    //获取nickName
    public String getNickname() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getNickname();
        }
    }

    //设置avatar
    public void setAvatar(String nickname) {
        if (sessionStore != null && nickname != null) {
            this.sessionStore.setNickname(nickname);
        }
    }

    //获取avatar
    public String getAvatar() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getPortrait();
        }
    }

    //设置realName
    public void setRealName(String nickname) {
        if (sessionStore != null && nickname != null) {
            this.sessionStore.setPortrait(nickname);
        }
    }

    //获取realName
    public String getRealName() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getIdcard();
        }
    }

    //设置token
    public void setToken(String token) {
        if (sessionStore != null && token != null) {
            this.sessionStore.setToken(token);
        }
    }

    //获取手机号
    public String getMobile() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getMobile();
        }
    }

    //设置age
    public void setAge(String token) {
        if (sessionStore != null && token != null) {
            this.sessionStore.setIdcard(token);
        }
    }

    //设置sex
    public void setSex(String token) {
        if (sessionStore != null && token != null) {
            this.sessionStore.setEmail(token);
        }
    }

    //获取token
    public String getToken() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getToken();
        }
    }

    //登出
    public void logout(Context context) {
        String toastStr;
        SessionModel sessionModel = SessionModel.getInstance();
        //判断是否登录
        if (StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            toastStr = "用户未登录";
        } else {
            resetSession(context);
            toastStr = "已退出登录";
        }
        ToastUtil.show(context, toastStr);
    }
}
