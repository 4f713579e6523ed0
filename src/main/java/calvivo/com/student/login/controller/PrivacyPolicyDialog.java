/*
 * A bottom-anchored, full-width dialog that asks the user to accept the privacy terms. Two spans
 * inside its text open the privacy policy and agreement screens. Agreeing records acceptance in
 * the stored `Account` and then calls `initSDK` on the application. Cancelling closes both this
 * dialog and its host activity.
 */
package calvivo.com.student.login.controller;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import code.common.controller.MyApplication;
import code.common.model.Account;
import code.common.other.GlobalCode;

import calvivo.com.student.R;
import calvivo.com.student.register.AgreementActivity;

public class PrivacyPolicyDialog extends DialogFragment implements View.OnClickListener {

    private Button mButtonAgree;
    private Button mButtonCancel;
    private TextView mTextView;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.HomeSchoolDialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.privacy_policy_dialog);

        // Bottom gravity plus `MATCH_PARENT` width turns the dialog into a sheet along the bottom
        // edge.
        Window win = dialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(params);

        mTextView = dialog.findViewById(R.id.textView_content);
        mButtonAgree = dialog.findViewById(R.id.btn_agree);
        mButtonCancel = dialog.findViewById(R.id.btn_close);

        mButtonAgree.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);

        // The span offsets below are character indexes into this exact text, so any edit here
        // means recomputing them.
        SpannableString spannableString = new SpannableString("欢迎使用“启明星”，我们非常重视您的个人信息和隐私保护。" + "为了更好地保障您的个人权益，请您务必在使用产品/服务前，仔细阅读、充分理解" +
                "《隐私政策》" + "与" + "《许可及服务协议》" + "中的条款内容。因为这些条款可能明确您应履行的义务" + "或对您的相关权利有所限制。如果您点击“同意”即表示您已阅读完毕并同意以上协议的全部内容。");
        // Both spans share one style: colored, with no underline. Each passes `goBackActivity` 0,
        // which makes `PrivacyPolicyActivity` return to the login screen.
        ClickableSpan clickableSpan = new ClickableSpan() { @Override public void updateDrawState(TextPaint ds) { super.updateDrawState(ds); ds.setColor(Color.parseColor("#6BB0F3")); ds.setUnderlineText(false); } @Override
        public void onClick(View widget) { Intent intent = new Intent(PrivacyPolicyDialog.this.getContext(),PrivacyPolicyActivity.class); intent.putExtra("goBackActivity",0); startActivity(intent); getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); } };
        //“隐私政策”提取为超链接。
        spannableString.setSpan(clickableSpan, 65, 71, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan_1 = new ClickableSpan() { @Override public void updateDrawState(TextPaint ds) { super.updateDrawState(ds); ds.setColor(Color.parseColor("#6BB0F3")); ds.setUnderlineText(false); }

            @Override
            public void onClick(View widget) { Intent intent = new Intent(PrivacyPolicyDialog.this.getContext(),AgreementActivity.class); intent.putExtra("goBackActivity",0);startActivity(intent); getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); } };
        //“许可及服务协议”提取为超链接。
        spannableString.setSpan(clickableSpan_1, 72, 81, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //文本框中设置此语句使超链接生效。
        mTextView.setHighlightColor(0);
        // `append` adds the text to whatever the layout already holds. Without
        // `LinkMovementMethod` below, taps on the spans would not reach their `onClick`.
        mTextView.append(spannableString);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return dialog;
    }

    @Override
    public void onClick(View view) {
        if(view.equals(mButtonAgree)){
            // Agreeing sets `isShowPrivacyPolicy` to 0 and saves the account with a null token and
            // a school count of 0.
            GlobalCode.isShowPrivacyPolicy = 0;
            Account write = new Account(GlobalCode.areaCode, GlobalCode.username, null, null, null,0,GlobalCode.isShowPrivacyPolicy);
            Account.write(getContext(), write);

            // `initSDK` is called only after the user has agreed.
            MyApplication myAppCompatActivity = (MyApplication) getActivity().getApplication();
            myAppCompatActivity.initSDK();

            dismiss();

        }else if(view.equals(mButtonCancel)){
            // Finishing the host activity after dismissing means declining the terms leaves that
            // screen entirely.
            dismiss();
            getActivity().finish();
        }
    }

}
