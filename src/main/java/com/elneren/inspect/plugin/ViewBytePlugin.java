/*
 * Renders a marker layout into PNG bytes on request from Flutter. onMessage decodes the incoming
 * map into ViewByteEntity. getViewByte fills the layout with the number and a status-dependent
 * icon and background, and generate draws the laid-out view onto a bitmap that is compressed and
 * sent back as the reply.
 */
package com.elneren.inspect.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ImageUtils;
import com.google.gson.Gson;
import com.elneren.inspect.R;
import com.elneren.inspect.entity.ViewByteEntity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

public class ViewBytePlugin implements BasicMessageChannel.MessageHandler {
    private static BasicMessageChannel messageChannel;
    private static Context mContext;
    private BasicMessageChannel.Reply reply;

    public static void registerWith(Context context, PluginRegistry registry) {
        mContext = context;
        PluginRegistry.Registrar registrar = registry.registrarFor(ViewBytePlugin.class.getCanonicalName());
        ViewBytePlugin instance = new ViewBytePlugin();
        messageChannel = new BasicMessageChannel(registrar.messenger(), "com.elneren.inspect/view_byte_channel", new StandardMessageCodec());
        messageChannel.setMessageHandler(instance);
    }

    @Override
    public void onMessage(Object o, BasicMessageChannel.Reply reply) {
        this.reply = reply;
        String json = new Gson().toJson(o);
        ViewByteEntity data = new Gson().fromJson(json, ViewByteEntity.class);
        // Replies at once, on the thread that delivered the message, with the rendered bytes.
        reply.reply(getViewByte(data.getContent(), data.getStatus()));
    }

    /**
     * Both text views show the same number. Status "unCheck" and status "pass" each pick their own
     * icon and text background, and any other value gets the error style.
     */
    private byte[] getViewByte(String no, String status) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_marker, null);
        TextView textView1 = layout.findViewById(R.id.textView1);
        TextView textView2 = layout.findViewById(R.id.textView2);
        ImageView statusImage = layout.findViewById(R.id.statusImage);
        textView1.setText(no);
        textView2.setText(no);

        if (status.equals("unCheck")) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_poi_uncheck));
            textView2.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_uncheck));
        } else if (status.equals("pass")) {
            statusImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_poi_pass));
            textView2.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_pass));
        } else {
            statusImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_poi_error));
            textView2.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_error));
        }
        Bitmap bitmap = generate(layout);
        // PNG is lossless, so the quality argument 50 does not change the output.
        return ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.PNG, 50);
    }

    /**
     * Measures with UNSPECIFIED specs so the view takes its natural content size, lays it out at
     * the origin so its children get positions, then draws it onto a transparent ARGB_8888 bitmap
     * of exactly that size. A view that measures zero in either dimension makes createBitmap
     * throw.
     */
    public Bitmap generate(View view) {
        int iWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int iHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(iWidth, iHeight);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
