// Stand-in for the Alibaba feedback SDK (a hosted service, not rebuilt): the feedback form.
package com.alibaba.sdk.android.feedback.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A text box and a send button. Sending appends the time and the text to feedback.txt in the
 * app's files dir, clears the box and says the feedback was kept.
 */
public class FeedbackFragment extends Fragment {

    public static final String FILE_NAME = "feedback.txt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final EditText editText = new EditText(getContext());
        editText.setHint("请输入您的意见或建议");
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setMinLines(5);
        layout.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button sendButton = new Button(getContext());
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(getContext(), "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    save(text);
                    editText.setText("");
                    Toast.makeText(getContext(), "反馈已保存，谢谢", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(getContext(), "反馈保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private void save(String text) throws IOException {
        File file = new File(requireContext().getFilesDir(), FILE_NAME);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(time + "\n" + text + "\n\n");
        }
    }
}
