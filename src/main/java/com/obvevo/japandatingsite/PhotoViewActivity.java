/*
 * Shows one image, loaded by Ion from the image_url extra, with the launcher icon in place until
 * the bitmap arrives.
 */
package com.obvevo.japandatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        // Loading is asynchronous, so onCreate returns before the image appears.
        Ion.with(this)
                .load(getIntent().getStringExtra("image_url"))
                .withBitmap()
                .placeholder(R.drawable.ic_launcher)
                .intoImageView((ImageView) findViewById(R.id.imageView));
    }
}
