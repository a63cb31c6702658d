/*
 * Shows an exam result taken from Intent extras. When result_released is true, the screen shows
 * the score, correct/total, a green pass or red fail badge, and the message only if it is
 * non-empty. Otherwise it masks the score with dashes, shows a pending badge, and always shows
 * either the message or a default notice. The back button opens MainActivity and finishes this
 * screen.
 */
package com.belvelin.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvelin.app.R;

/** 考试结果展示：按 result_released 决定是否露分，通过/未通过突出，监考备注可见。 */
public class ResultActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        // Missing numeric extras default to 0, and passed defaults to false, so a bare Intent
        // shows "0分", "0/0" and a fail badge.
        int score = getIntent().getIntExtra("score", 0);
        int correct = getIntent().getIntExtra("correct", 0);
        int total = getIntent().getIntExtra("total", 0);
        boolean passed = getIntent().getBooleanExtra("passed", false);
        // Defaults to true, so a caller that omits this extra gets the score shown.
        boolean released = getIntent().getBooleanExtra("result_released", true);
        String msg = getIntent().getStringExtra("message");

        TextView scoreDisplay = findViewById(R.id.scoreDisplay);
        TextView scoreLabel = findViewById(R.id.scoreLabel);
        TextView passBadge = findViewById(R.id.passBadge);
        TextView proctorReport = findViewById(R.id.proctorReport);
        Button backBtn = findViewById(R.id.backBtn);

        if (released) {
            scoreDisplay.setText(score + "分");
            scoreLabel.setText("正确 " + correct + "/" + total + " 题");
            // The colors are ARGB ints with full alpha: a light green background with green text
            // for a pass, and light red with red text otherwise.
            if (passed) { passBadge.setText("通过"); passBadge.setBackgroundColor(0xFFEAF8EE); passBadge.setTextColor(0xFF00A854); }
            else { passBadge.setText("未通过"); passBadge.setBackgroundColor(0xFFFEF0EF); passBadge.setTextColor(0xFFE34D59); }
            if (msg != null && !msg.isEmpty()) { proctorReport.setText(msg); proctorReport.setVisibility(View.VISIBLE); }
            else proctorReport.setVisibility(View.GONE);
        } else {
            scoreDisplay.setText("--");
            scoreLabel.setText("等待成绩发布");
            passBadge.setText("审核中"); passBadge.setBackgroundColor(0xFFFFF7E6); passBadge.setTextColor(0xFFC47B2E);
            proctorReport.setText((msg == null || msg.isEmpty()) ? "主考方审核后将通知您" : msg);
            proctorReport.setVisibility(View.VISIBLE);
        }

        // Starts MainActivity and finishes this one, so going back does not return to the result.
        backBtn.setOnClickListener(v -> { startActivity(new Intent(this, MainActivity.class)); finish(); });
    }
}
