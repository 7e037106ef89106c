/*
 * Base observer for ApiManager replies. It dispatches each reply by its state code to onSuccess or
 * onMessage, and calls onFinish on completion, on error or on an empty reply. Subclasses must
 * implement onSuccess.
 */
package cn.calnovo.sj.common;

import android.text.TextUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Map;

public abstract class HttpCallback implements Observer<Map<String, Object>> {
    private Disposable disposable;

    public HttpCallback() {
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public void onNext(Map<String, Object> value) {
        // For an empty or null response, the subscription is disposed and only onFinish runs, as
        // onComplete no longer arrives.
        if (value == null || value.isEmpty()) {
            disposable.dispose();
            onFinish();
        } else {
            switch (value.get("state").toString()) {
                // 000 falls through into 001, so success delivers data and also shows any server
                // message.
                case "000":
                    onSuccess(value.get("data"));
                    // 成功后同样显示服务端消息
                case "001":
                    String mess = value.get("msg").toString();
                    if (!TextUtils.isEmpty(mess))
                        onMessage(mess);
                    break;
                // 500 shows a fixed network-error text instead of msg; 503 and unknown codes do
                // nothing.
                case "500":
                    onMessage("网络异常,请稍后重试...");
                    return;
                case "503":
                    break;
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        onMessage(e.getMessage());
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    public abstract void onSuccess(Object data);

    public void onMessage(String message) {
    }

    public void onFinish() {

    }
}
