/*
 * Shows one help question's detail: its title and creation time as text and its body by loading
 * the question's href into a WebView. The constructor that takes a QuestionInfoBean saves its id
 * in the arguments. loadQuestionContent reads the id from there and posts it with the session
 * token, and callback parses the reply and fills the views. The back text asks the hosting
 * QuestionInfoListActivity to hide the detail frame.
 */
package com.ixtalor.paysdk.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.QuestionInfoListActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.QuestionInfoBean;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class QuestionInfoFragment extends BaseFragment {

  private Context context;
  private QuestionInfoListActivity activity;

  /**
   * Set only by the item constructor; the request reads the id from the arguments, not from this
   * field.
   */
  private QuestionInfoBean questionItem;
  private TextView backText;
  private TextView titleText;
  private TextView timeText;
  private WebView contentWebView;

  /**
   * Public no-argument constructor used when Android recreates the fragment; the question's id is
   * kept in the arguments.
   */
  public QuestionInfoFragment() {
  }

  /**
   * Stores item.getId() under "question_id", where loadQuestionContent reads it, even after
   * Android recreates the fragment.
   */
  public QuestionInfoFragment(QuestionInfoBean item) {
    questionItem = item;
    Bundle arguments = new Bundle();
    arguments.putInt("question_id", item.getId());
    setArguments(arguments);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(getLayoutRes("xt_fragment_question_info"), container, false);
    context = getActivity();
    // The cast requires the host to be QuestionInfoListActivity; the back action is delegated to
    // it.
    activity = (QuestionInfoListActivity) getActivity();
    initViews(rootView);
    initListeners();
    loadQuestionContent();
    return rootView;
  }

  private void initListeners() {
    backText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (activity != null) {
          activity.hideDetailFrame();
        }
      }
    });
  }

  private void initViews(View view) {
    backText = (TextView) view.findViewById(getViewId("xt_tv_back"));
    titleText = (TextView) view.findViewById(getViewId("xt_question_info_title"));
    timeText = (TextView) view.findViewById(getViewId("xt_question_info_time"));
    contentWebView = (WebView) view.findViewById(getViewId("xt_question_info_tv_content"));
  }

  private void loadQuestionContent() {
    // With an empty or null token a toast is shown and no request is sent, so the views stay
    // blank.
    String token = SessionModel.getInstance().getToken();
    if (StringUtils.isEmptyOrNull(token)) {
      ToastUtil.show(context, "请先登录");
      return;
    }
    Map<String, String> params = new HashMap<>();
    params.put("token", token);
    // The id is sent as a decimal string.
    params.put("question_id", "" + getArguments().getInt("question_id"));
    HttpHelper.post(ApiUrls.QUESTION_CONTENT, callback, params,
        "getQuestionContent");
  }

  /**
   * Handles only the "getQuestionContent" tag; a reply whose code is not 1 changes no view.
   */
  HttpCallback callback= new HttpCallback() {
    @Override
    public void onSuccess(String s, String tag) {
      Logger.infoLong("QuestionInfotFragmentOne", "网络返回数据：" + s);
      if (tag.equals("getQuestionContent")) {
        try {
          JSONObject object = new JSONObject(s);
          int code = object.optInt("code");
          if (code == 1) {
            JSONObject data = object.optJSONObject("data");
            JSONObject question = data.optJSONObject("question");
            String title = question.optString("title");
            String content = question.optString("content");
            String description = question.optString("description");
            int type = question.optInt("type");
            String createTime = question.optString("createtime");
            String href = question.optString("href");

            // The back text is relabelled only once a question has loaded.
            backText.setText("问题详情");
            titleText.setText(title);
            timeText.setText(createTime);
            WebSettings settings = contentWebView.getSettings();
            //支持javascript
            settings.setJavaScriptEnabled(true);
            // Wide viewport with overview mode fits the loaded page to the WebView's width.
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // Loads bypass the cache, so each open fetches the page again from the network.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置 缓存模式
            //不支持缩放
            settings.setSupportZoom(false);
            //不显示缩放工具
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            // Mixed-content mode exists only from Lollipop (API 21); compatibility mode lets some
            // plain-HTTP resources load inside an HTTPS page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // 关闭滚动条
            contentWebView.setHorizontalScrollBarEnabled(false);
            contentWebView.setVerticalScrollBarEnabled(false);
            contentWebView.setScrollbarFadingEnabled(true);
            // With a WebViewClient set, links open inside this WebView; returning the default
            // result lets it load them itself.
            contentWebView.setWebViewClient(new WebViewClient() {
              @Override
              public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
              }
            });
            // 加载的链接地址
            contentWebView.loadUrl(href);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          Logger.errorLong("QuestionInfotFragmentOne", "数据解析异常:" + e.getMessage());
        }
      }
    }

    @Override
    public void onError(String s, String tag) {
      // Errors are only logged; the views keep whatever they showed before.
      Logger.infoLong("QuestionInfotFragmentOne", tag + "：" + s);
    }

    @Override
    public void onCancelled(Callback.CancelledException e, String tag) {
      Logger.infoLong("QuestionInfotFragmentOne", tag + "请求取消");
    }
  };
}
