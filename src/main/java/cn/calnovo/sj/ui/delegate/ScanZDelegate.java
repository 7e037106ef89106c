/*
 * Scans codes with QRCodeView, which runs the camera, draws the scan frame, decodes and reports
 * each result to onScanQRCodeSuccess. The public onStart, onStop and onDestroy methods forward
 * lifecycle steps to that view. Each result goes to CodeUtil.addCode, is confirmed by a short
 * vibration and is looked up on the server. A known code opens SuccessActivity; an empty or
 * missing answer restarts spotting after three seconds.
 */
package cn.calnovo.sj.ui.delegate;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.calnovo.sj.R;
import cn.calnovo.sj.common.ApiManager;
import cn.calnovo.sj.common.HttpCallback;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.ui.SuccessActivity;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.util.MapUtil;
import cn.calnovo.sj.util.SharedPreferencesUtil;

import java.util.Map;

public class ScanZDelegate extends BaseDelegate implements QRCodeView.Delegate{

    private QRCodeView mQRCodeView;
    private ImageView mImgLight;
    private boolean isLight;

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_scan_z;
    }

    @Override
    public void initWidget() {
        super.initWidget();
        mQRCodeView = get(R.id.zxingview);
        mQRCodeView.setDelegate(this);
        mImgLight = get(R.id.iv_light);

    }

    public void onStart() {
        // Opens the camera, draws the scan frame, then starts looking for a code.
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();

    }

    public void onStop() {
        mQRCodeView.stopCamera();
    }

    public void onDestroy() {
        mQRCodeView.onDestroy();
    }

    /**
     * 切换闪光灯
     */
    public void clickLight(){
        // isLight mirrors the torch state and flips only after the view call and icon change.
        if(isLight) {
            mQRCodeView.closeFlashlight();
            mImgLight.setImageResource(R.mipmap.icon_light_off);
        } else {
            mQRCodeView.openFlashlight();
            mImgLight.setImageResource(R.mipmap.icon_light_on);
        }
        isLight = !isLight;

    }


    private void vibrate() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // A single 200 millisecond pulse; the system requires the VIBRATE permission for this
        // call.
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(final String result) {

        // Runs before the lookup, for every decoded result whether or not the server knows it.
        CodeUtil.addCode(result);
        vibrate();


        // The token saved under key "token" is sent with the decoded text.
        String token = SharedPreferencesUtil.getString(getActivity(),"token");
        ApiManager.getInstance().getCodeinfo(token,result).subscribe(new HttpCallback() {
            // Set by every onSuccess call, so onFinish calls onSuccess(null) only when no answer
            // arrived.
            private boolean answered;

            @Override
            public void onSuccess(Object object) {
                answered = true;
                System.out.println(object);
                Map<String, Object> codeInfo = (Map<String, Object>) object;

                // Only a non-null, non-empty map counts as a known code; its four fields go into
                // the intent as strings with request code 1.
                if (codeInfo != null && !codeInfo.isEmpty()){
                    Intent intent = new Intent(getActivity(),SuccessActivity.class);

                    intent.putExtra("id",MapUtil.toString(codeInfo.get("id")));
                    intent.putExtra("typeid",MapUtil.toString(codeInfo.get("typeid")));
                    intent.putExtra("name",MapUtil.toString(codeInfo.get("name")));
                    intent.putExtra("color",MapUtil.toString(codeInfo.get("color")));
                    getActivity().startActivityForResult(intent,1);

                }else{

                    // Spotting resumes after 3 seconds, giving a pause before the next scan. The
                    // view posts it on the UI thread, and stopCamera cancels it.
                    mQRCodeView.startSpotDelay(3000);

                }
            }

            @Override
            public void onMessage(String msg) {

                // Server messages only show as a toast and do not count as an answer.
                toast(msg);
            }

            @Override
            public void onFinish() {
                // A failed or refused lookup resumes scanning like an unknown code.
                if (!answered) {
                    onSuccess(null);
                }
            }
        });


    }

    @Override
    public void onScanQRCodeOpenCameraError() {
    }
}
