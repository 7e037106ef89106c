/*
 * Scans with the QRCodeView widget, which runs the camera and decoding and reports results through
 * QRCodeView.Delegate. The host screen must call onStart, onStop and onDestroy from its own
 * lifecycle, because here they are plain public methods and not overrides. Each decoded result is
 * stored through CodeUtil, the phone vibrates, and a dialog offers to keep scanning or to open
 * WareInfoActivity with the shop id from the launching intent.
 */
package cn.calnovo.sj.wareui.delegate;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.calnovo.sj.R;
import cn.calnovo.sj.dialog.WareScanDialog;
import cn.calnovo.sj.support.BaseDelegate;
import cn.calnovo.sj.util.CodeUtil;
import cn.calnovo.sj.wareui.WareInfoActivity;

public class WareScanZDelegate extends BaseDelegate implements QRCodeView.Delegate {

    private boolean isLight;
    private QRCodeView mQRCodeView;
    private ImageView mImgLight;

    public WareScanZDelegate() {}

    @Override
    public int getRootLayoutId() {
        return R.layout.activity_ware_scan_z;
    }

    @Override
    public void initWidget() {
        super.initWidget();

        setTvString(R.id.tv_title, getActivity().getIntent().getStringExtra("title"));

        mQRCodeView = get(R.id.zxingview);
        // Registers this object, so decoded results arrive in onScanQRCodeSuccess.
        mQRCodeView.setDelegate(this);
        mImgLight = get(R.id.iv_light);

    }

    public void onStart() {
        //打开后置摄像头预览，但并未开始扫描
        mQRCodeView.startCamera();
        //显示扫描框
        mQRCodeView.showScanRect();
        //显示扫描动画
        mQRCodeView.startSpot();
    }

    public void onStop() {
        //（必须）关闭摄像头预览，并且隐藏扫描框
        mQRCodeView.stopCamera();
    }

    public void onDestroy() {
        //（必须）销毁二维码扫描控件
        mQRCodeView.onDestroy();
    }

    /**
     * isLight starts false, so the first tap turns the flashlight on and shows the "on" icon.
     */
    public void clickLight() {
        if (isLight) {
            //关闭闪光灯
            mQRCodeView.closeFlashlight();
            mImgLight.setImageResource(R.mipmap.icon_light_off);
        } else {
            //打开闪光灯
            mQRCodeView.openFlashlight();
            mImgLight.setImageResource(R.mipmap.icon_light_on);
        }
        isLight = !isLight;
    }

    //振动
    private void vibrate() {
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {

        // The code is stored before the dialog, so it is kept whichever button is pressed.
        CodeUtil.addCode(result);
        vibrate();

        WareScanDialog.newDialog()
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //开始扫描
                        mQRCodeView.startSpot();

                        //跳转至详情页
                        Intent intent = new Intent(getActivity(), WareInfoActivity.class);
                        // Forwards the shop id that the launching intent received.
                        intent.putExtra("shopid", getActivity().getIntent().getStringExtra("shopid"));
                        getActivity().startActivity(intent);
                    }
                }).setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开始扫描
                mQRCodeView.startSpot();
            }
        }).show(getActivity().getFragmentManager(),"ware sacn");
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }
}
