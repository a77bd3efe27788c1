/*
 * Listens for dormitory score pushes over MQTT while the service runs and turns each one into a
 * notification. onStart builds a client for the logged-in user, then connects and subscribes on a
 * worker thread. onDestroy sets a shared volatile flag and disconnects. The worker checks that
 * flag after subscribing, so a stop that lands mid-connect still ends with a disconnect. Every
 * arriving message, whatever its payload, posts the same notification, which opens
 * CheckDormitoryActivity4, and vibrates the device.
 */
package com.renvotor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.renvotor.activity.CheckDormitoryActivity4;
import com.renvotor.domain.User;
import com.renvotor.utils.ZhgmUtils;
import com.renvotor.zhgm.R;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class DormScoreService extends Service {

    private String LOG = "DormScoreService";
    /**
     * Prefix for the per-user client id, with the account appended in onStart, so an account
     * "2018001" gives "android-client2018001".
     */
    public static final String clientId = "android-client";
    private MqttClient mqttClient;
    /**
     * Written on the main thread in onDestroy and read by the connect thread, hence volatile so
     * that thread sees the change.
     */
    private volatile boolean destroyed;


    /**
     * Read once at class load, so the zhgm_broker system property only replaces the default broker
     * if it is set before then.
     */
    public static final String BROKER_URL = System.getProperty("zhgm_broker", "tcp://203.0.113.84:1883");


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public void onStart(Intent intent, int startId) {
        final User user = ZhgmUtils.getLoginUser(getApplicationContext());
        // Created here on the main thread so the connect thread can post its error toast back to
        // it.
        final Handler handler = new Handler();
        try {
            // 每个用户一个客户端id，同一id的新连接会挤掉旧连接
            String userClientId = clientId + user.getAccount();
            // Client session state lives only in memory and is lost when the service process ends.
            MemoryPersistence persistence = new MemoryPersistence();
            mqttClient = new MqttClient(BROKER_URL, userClientId, persistence);
            mqttClient.setCallback(new MqttCallback() {

                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // The payload is only logged, and the notification built next never carries
                    // it.
                    Log.i(LOG, message.toString());
                    sendNotification();
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // 在子线程中连接，不阻塞主线程
            new Thread() {
                @Override
                public void run() {
                    try {
                        mqttClient.connect();
                        // 以用户所在宿舍的id作为订阅主题
                        mqttClient.subscribe(String.valueOf(user.getDormitory().getId()));
                        // 连接期间服务已停止，则断开
                        if (destroyed) {
                            // A zero quiesce timeout disconnects without waiting for in-flight
                            // work to finish.
                            mqttClient.disconnect(0);
                        }
                    } catch (final MqttException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (MqttException e) {
            // Only client construction and callback setup failures land here, while connect and
            // subscribe errors are caught inside the thread.
            Toast.makeText(getApplicationContext(),
                    "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        super.onStart(intent, startId);
    }

    //发送通知
    public void sendNotification(){
        User user = ZhgmUtils.getLoginUser(getApplicationContext());
        String id = "zhgm";
        String name="智慧工贸";
        Intent intent = new Intent(this, CheckDormitoryActivity4.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        // Notification channels exist only from Android O, and below that the compat builder is
        // used with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message with the same id "zhgm", so every notification goes to that
            // one channel.
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(this)
                    .setChannelId(id)
                    .setContentTitle(user.getName())
                    .setContentText("这是最新的宿舍评测哦")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.logo)
                    .build();
        }else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(user.getName())
                    .setContentText("这是最新的宿舍评测哦")
                    .setSmallIcon(R.mipmap.logo)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            notification = notificationBuilder.build();
        }
        // The fixed id 1 makes each new message replace the previous notification rather than
        // stack a new one.
        notificationManager.notify(1, notification);
        shake();
    }

    //震动
    public void shake(){
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds.
        vibrator.vibrate(500);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        try {
            // This can run while the connect thread is still working. The destroyed flag set above
            // lets that thread disconnect again once it has subscribed.
            mqttClient.disconnect(0);
        } catch (MqttException e) {
            Toast.makeText(getApplicationContext(),
                    "Something went wrong!" + e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
