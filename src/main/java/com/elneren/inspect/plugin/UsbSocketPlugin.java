/*
 * Bridges a Flutter UI to a bound ProxyService over three channels. The message channel carries
 * data commands. The method channel starts, stops and queries the service and pushes notifications
 * back, and the event channel streams synced user names. Commands arrive in onMessage, are decoded
 * through Gson into UsbMessageEntity and passed to the service. Results come back later through
 * the UsbMessageCallback methods, which answer the Reply saved from the latest message. The
 * service handle exists only after startService has bound it, and the enable flag tracks whether
 * the service has reported ready.
 */
package com.elneren.inspect.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.Gson;
import com.elneren.inspect.entity.UsbMessageEntity;
import com.elneren.inspect.usbSocket.ProxyService;
import com.elneren.inspect.usbSocket.UsbMessageCallback;
import com.elneren.inspect.utils.LogUtil;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.IOException;

public class UsbSocketPlugin implements BasicMessageChannel.MessageHandler, MethodChannel.MethodCallHandler, UsbMessageCallback {
    /**
     * The channels and the context are static, so they belong to the class rather than to an
     * instance; each call to registerWith replaces them with ones bound to the newest registrar
     * and handler instance.
     */
    private static BasicMessageChannel messageChannel;
    private static MethodChannel methodChannel;
    private static EventChannel eventChannel;
    private static Context mContext;
    private ProxyService proxyService;
    /**
     * Reply of the most recent onMessage call; the success callbacks answer through it, so a newer
     * message replaces a reply that an earlier one was still waiting on.
     */
    private BasicMessageChannel.Reply reply;
    /**
     * Set while Flutter listens on the user event channel and cleared when it cancels;
     * onSyncUsersSuccess writes each user name to it.
     */
    private static EventChannel.EventSink eventSink;
    private Intent serviceIntent;
    /**
     * True from onReady until stopService or a service disconnect; serviceEnable reports it to
     * Flutter.
     */
    private boolean enable = false;


    /**
     * Creates one handler instance and wires it to the message and method channels, while the
     * event channel only captures or clears the sink. It must run before any Flutter call, since
     * mContext is set here.
     */
    public static void registerWith(Context context, PluginRegistry registry) {
        mContext = context;
        PluginRegistry.Registrar registrar = registry.registrarFor(UsbSocketPlugin.class.getCanonicalName());
        UsbSocketPlugin instance = new UsbSocketPlugin();
        messageChannel = new BasicMessageChannel(registrar.messenger(), "com.elneren.inspect/usb_socket_channel", new StandardMessageCodec());
        messageChannel.setMessageHandler(instance);

        methodChannel = new MethodChannel(registrar.messenger(), "com.elneren.inspect/usb_channel");
        methodChannel.setMethodCallHandler(instance);

        eventChannel = new EventChannel(registrar.messenger(), "com.elneren.inspect/usb_user_channel");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                UsbSocketPlugin.eventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                eventSink = null;
            }
        });
    }

    @Override
    public void onMessage(Object o, BasicMessageChannel.Reply reply) {
        this.reply = reply;
        // The standard codec hands over plain maps and lists; serialising them to JSON and parsing
        // back maps them onto UsbMessageEntity fields.
        String json = new Gson().toJson(o);
        LogUtil.e("---------------onMessage--------------");
        LogUtil.e(json);
        LogUtil.e("---------------onMessage--------------");
        UsbMessageEntity data = new Gson().fromJson(json, UsbMessageEntity.class);

        LogUtil.e(data.getMethod());
        // Only an IOException from the service is answered here, with false; a successful call is
        // answered later by a UsbMessageCallback method through the saved reply.
        switch (data.getMethod()) {
            case "sendUserInfo": {
                try {
                    proxyService.sendUserInfo(data.getContent());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "savePatrolRecord": {
                try {
                    proxyService.savePatrolRecord(data.getContent(), data.getSize(), data.getIndex());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "saveTempRecord": {
                try {
                    proxyService.saveTempRecord(data.getContent(), data.getSize(), data.getIndex());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "saveStartRecord": {
                try {
                    proxyService.saveStartRecord(data.getContent(), data.getSize(), data.getIndex());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "saveEndRecord": {
                try {
                    proxyService.saveEndRecord(data.getContent(), data.getSize(), data.getIndex());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "syncUsers": {
                try {
                    proxyService.syncUsers(data.getUserName());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "SaveImage": {
                try {
                    proxyService.saveFile(data.getRouteId(), data.getToken(), data.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "SyncComplete": {
                try {
                    proxyService.syncComplete();
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

            case "Error": {
                try {
                    proxyService.syncError(data.getContent());
                } catch (IOException e) {
                    e.printStackTrace();
                    reply.reply(false);
                }
            }
            break;

        }
    }

    /**
     * onServiceConnected takes the service out of its local Binder and registers this plugin as
     * its callback, which is what routes onReady and the success events back to this class.
     */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil.e("onMethodCall onServiceConnected");
            ProxyService.Binder mBinder = (ProxyService.Binder) binder;
            proxyService = mBinder.getService();
            proxyService.setUsbMessageCallback(UsbSocketPlugin.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e("onMethodCall onServiceDisconnected");
            // Only clears the flag; proxyService keeps its last reference.
            enable = false;
        }
    };

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "startService": {
                LogUtil.e("onMethodCall startService");
                // Binding gives this plugin the service object, and also starting the service
                // keeps it running after unbind until stopService is called.
                serviceIntent = new Intent(mContext, ProxyService.class);
                mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                mContext.startService(serviceIntent);
            }
            break;

            case "stopService": {
                enable = false;
                LogUtil.e("onMethodCall stopService");

                // Unbinds first, then stops with the intent saved by startService.
                mContext.unbindService(connection);

                mContext.stopService(serviceIntent);
            }
            break;

            case "serviceEnable": {
                result.success(enable);
            }
            break;
        }
    }


    @Override
    public void onReady() {
        LogUtil.e(this.getClass().getSimpleName() + " : onReady");
        enable = true;
        methodChannel.invokeMethod("onReady", null);
    }

    @Override
    public void onSendUserInfoSuccess() {
        methodChannel.invokeMethod("onSendUserInfoSuccess", null);
    }

    @Override
    public void onSavePatrolRecordSuccess(String index) {
        try {
            LogUtil.e(this.getClass().getSimpleName() + " : onSavePatrolRecordSuccess");
            // Answers the saved reply with the index string the service reports, and any exception
            // from the reply is only logged.
            reply.reply(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveFileSuccess(String results) {
        // Passes the service's result string straight back on the saved reply, with no catch
        // around it, unlike the other reply callbacks.
        reply.reply(results);
    }

    @Override
    public void onSaveTempRecordSuccess(String index) {
        try {
            LogUtil.e(this.getClass().getSimpleName() + " : onSaveTempRecordSuccess");
            reply.reply(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncUsersSuccess(String userName) {
        try {
            eventSink.success(userName);
            // request the next batch after a short pause
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        proxyService.syncUsersNext();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncUsersComplete() {
        try {
            LogUtil.e(this.getClass().getSimpleName() + " : onSyncUsersSuccess");
            // Ends the sync by answering the saved reply with an empty string.
            reply.reply("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
