/*
 * Holds the main account's login state in one UserInfoBean inside a lazily created singleton. A
 * non-empty token here is what the models in this package test to decide that a user is logged in.
 * Setters copy values into the bean and skip null strings. Getters return "" only when the bean
 * itself is null. logout clears the bean only when a token exists, and shows a toast in both
 * cases.
 */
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
     * The bean is public and reassignable, which is why every accessor below checks it for null.
     */
    public UserInfoBean sessionStore = null;

    private static SessionModel instance;

    /**
     * The constructor is public, so a separately created instance holds its own bean, apart from
     * the singleton's.
     */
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
     * Drops the token and all profile fields at once by swapping in an empty bean. The context is
     * unused, and the sub-user in LoginSubUserModel is left untouched.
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

    //设置有效期
    public void setExpiresIn(int expiresIn) {
        // The parameter is an int, so only the bean is checked. The same holds for setScore below.
        if (sessionStore != null) {
            this.sessionStore.setExpiresIn(expiresIn);
        }
    }

    //设置积分
    public void setScore(int score) {
        if (sessionStore != null) {
            this.sessionStore.setScore(score);
        }
    }

    //设置手机号
    public void setMobile(String mobile) {
        if (sessionStore != null && mobile != null) {
            this.sessionStore.setMobile(mobile);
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

    //设置nickName
    public void setNickname(String nickname) {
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

    //设置avatar
    public void setAvatar(String avatar) {
        if (sessionStore != null && avatar != null) {
            this.sessionStore.setPortrait(avatar);
        }
    }

    //获取身份证号
    public String getIdcard() {
        if (sessionStore == null) {
            return "";
        } else {
            return sessionStore.getIdcard();
        }
    }

    //设置token
    public void setToken(String token) {
        // A null token is ignored, so setToken(null) cannot log a user out. Use logout or
        // resetSession for that.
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

    //设置身份证号
    public void setIdcard(String idcard) {
        if (sessionStore != null && idcard != null) {
            this.sessionStore.setIdcard(idcard);
        }
    }

    //设置邮箱
    public void setEmail(String email) {
        if (sessionStore != null && email != null) {
            this.sessionStore.setEmail(email);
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
        // The token check reads the singleton, while resetSession below clears this instance's
        // bean. They coincide only when logout is called on the singleton.
        SessionModel sessionModel = SessionModel.getInstance();
        //判断是否登录
        if (StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            toastStr = "用户未登录";
        } else {
            resetSession(context);
            toastStr = "已退出登录";
        }
        // The toast is shown in both branches, telling the user whether a session was actually
        // cleared.
        ToastUtil.show(context, toastStr);
    }
}
