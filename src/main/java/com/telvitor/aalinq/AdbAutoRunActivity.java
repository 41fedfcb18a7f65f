/*
 * Activity with no screen of its own that starts StreamService with the command extra
 * "adbconnected" and then closes at once.
 */
package com.telvitor.aalinq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvitor.aalinq.service.StreamService;
import com.telvitor.dashlinq.utils.StreamServiceUtils;

public class AdbAutoRunActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StreamService.class);
        intent.putExtra("command", "adbconnected");
        StreamServiceUtils.startStreamService(getApplicationContext(), intent);
        finish();
    }
}
