/*
 * Shows nothing: the activity hides its window and finishes as soon as it is created.
 */
package org.ixvezo.lan_4gate.UserInterface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PermissionStubActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        finish();
    }
}
