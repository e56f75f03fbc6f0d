/*
 * Connects a WebView page to a Bluetooth LE measuring device and to offline English
 * text-to-speech. scan() checks the UUIDs and permissions, beginScan() runs a filtered 12-second
 * scan that collects devices by address, connect() opens GATT to one of them, and the GATT
 * callback turns on notifications so each payload reaches data() as a hex reading. Every outcome
 * is reported through emit(), which fires a 'framepro-obra-ble' CustomEvent on the page from the
 * UI thread. scan() returns after requesting missing permissions, so scanning resumes only when
 * permissionResult() is called, and once destroy() runs no further events reach the page.
 */
package com.alex.framepro.offline;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class ObraHardware {
    /**
     * Request code passed to requestPermissions in scan(), so the permission result can be matched
     * to this request and routed to permissionResult().
     */
    static final int BLE_PERMISSION = 91;
    private final Activity activity;
    private final WebView web;
    /**
     * Main-looper handler that holds only the scan timeout, so removeCallbacksAndMessages(null) in
     * connect() and disconnect() cancels exactly that timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Devices from the current scan, keyed by MAC address; it is cleared on each new scan,
     * suppresses repeated advertisements and limits connect() to devices found in that scan.
     */
    private final Map<String, BluetoothDevice> observed = new HashMap<>();
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    /**
     * Set by scan() and read later by the scan filter and by service discovery, so a newer scan()
     * changes what an open connection looks up.
     */
    private UUID serviceId;
    private UUID characteristicId;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * Set by destroy() and checked inside the UI-thread runnable, so events queued before
     * destruction are dropped.
     */
    private boolean destroyed = false;
    /**
     * Latest text given to speak(), kept so the TTS init callback can read it once the engine is
     * ready.
     */
    private String pendingText = "";

    ObraHardware(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Builds a JSON detail with kind and message plus whichever of name, address and hex are
     * non-null. It posts the dispatch to the UI thread because WebView calls belong there, while
     * BLE callbacks arrive on other threads. The JSON text is spliced in as an object literal, so
     * kind "reading" with hex "0a1b" yields a detail holding kind, message and hex. JSON errors
     * are swallowed, so the page then sees no event.
     */
    private void emit(String kind, String message, String name, String address, String hex) {
        try {
            JSONObject data = new JSONObject();
            data.put("kind", kind);
            data.put("message", message);
            if (name != null) data.put("name", name);
            if (address != null) data.put("address", address);
            if (hex != null) data.put("hex", hex);
            String json = data.toString();
            activity.runOnUiThread(() -> {
                if (!destroyed) {
                    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('framepro-obra-ble',{detail:" + json + "}));", null);
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime, while
     * earlier versions gate BLE scanning on fine location.
     */
    private boolean permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void scan(String service, String characteristic) {
        try {
            // Both values must be full UUID strings, and a malformed one aborts before any
            // permission prompt.
            serviceId = UUID.fromString(service);
            characteristicId = UUID.fromString(characteristic);
        } catch (Exception e) {
            emit("error", "Use UUIDs completos de serviço e característica.", null, null, null);
            return;
        }
        // When permissions are missing, the request is sent and no scan starts here;
        // permissionResult() later reuses the UUIDs stored above.
        if (!permissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, BLE_PERMISSION);
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BLE_PERMISSION);
            }
            return;
        }
        beginScan();
    }

    /**
     * Re-checks the permissions instead of reading the grant result, so a partial grant on Android
     * 12+ (scan without connect) still reports the error.
     */
    void permissionResult() {
        if (permissions()) beginScan();
        else emit("error", "Permissão Bluetooth não concedida. A medida pode ser digitada.", null, null, null);
    }

    private void beginScan() {
        // Ends any open connection and pending timeout first, and empties the map so addresses
        // from an earlier scan can no longer be passed to connect().
        disconnect();
        observed.clear();
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                emit("error", "Ative o Bluetooth para procurar uma trena.", null, null, null);
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                emit("error", "Scanner BLE não disponível.", null, null, null);
                return;
            }
            // Only devices whose advertisement carries this service UUID are reported.
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceId)).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(Collections.singletonList(filter), settings, callback);
            // The scan stops after 12 s unless connect() or disconnect() ends it first. The status
            // text then tells whether any device was found.
            handler.postDelayed(() -> {
                stopScan();
                emit("status", observed.isEmpty()
                        ? "Nenhum dispositivo anunciou o serviço informado. Confira o UUID e o modo BLE da trena."
                        : "Busca concluída. Selecione o dispositivo.", null, null, null);
            }, 12000);
        } catch (Exception e) {
            emit("error", "Não foi possível iniciar a busca BLE.", null, null, null);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            // Exceptions are ignored and the reference is cleared anyway, so a second stopScan()
            // does nothing.
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
            scanner = null;
        }
    }

    private final ScanCallback callback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                // Advertisements repeat during a low-latency scan, so only the first result per
                // address emits a device event.
                if (observed.containsKey(address)) return;
                observed.put(address, device);
                String name = device.getName();
                // Falls back to the advertised local name when the device name is null; if both
                // are null, emit() omits the name.
                if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
                emit("device", "Selecione a trena encontrada.", name, address, null);
            } catch (SecurityException e) {
                emit("error", "Acesso Bluetooth indisponível.", null, null, null);
            }
        }
        @Override public void onScanFailed(int errorCode) {
            emit("error", "A busca BLE falhou (" + errorCode + "). Verifique o Bluetooth do aparelho.", null, null, null);
        }
    };

    void connect(String address) {
        BluetoothDevice device = observed.get(address);
        if (device == null) {
            emit("error", "Selecione um dispositivo encontrado na busca atual.", null, null, null);
            return;
        }
        // Cancels the 12-second timeout so it cannot later emit a "search finished" status after a
        // device was chosen.
        handler.removeCallbacksAndMessages(null);
        stopScan();
        try {
            // Closes any previous GATT client so only one connection is held; autoConnect false
            // makes this a direct connection attempt.
            if (gatt != null) gatt.close();
            gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            emit("status", "Conectando à trena…", null, null, null);
        } catch (Exception e) {
            emit("error", "Não foi possível conectar.", null, null, null);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt connected, int status, int newState) {
            // Discovery starts only on a successful connect; a connected state with a failing
            // status matches neither branch and emits nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                try { connected.discoverServices(); } catch (Exception e) {
                    emit("error", "Não foi possível consultar os serviços BLE.", null, null, null);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                emit("status", "Trena desconectada.", null, null, null);
            }
        }
        @Override public void onServicesDiscovered(BluetoothGatt connected, int status) {
            try {
                BluetoothGattService service = connected.getService(serviceId);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(characteristicId);
                // A missing service, a missing characteristic and a failed discovery all produce
                // the same error.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
                    emit("error", "Serviço ou característica não encontrado. Confira o protocolo do fabricante.", null, null, null);
                    return;
                }
                int properties = characteristic.getProperties();
                boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                if (!notify && !indicate) {
                    emit("error", "A característica configurada não oferece notificações de leitura.", null, null, null);
                    return;
                }
                if (!connected.setCharacteristicNotification(characteristic, true)) {
                    emit("error", "Não foi possível ativar as leituras.", null, null, null);
                    return;
                }
                // Client Characteristic Configuration descriptor
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor == null) {
                    emit("error", "A característica não expõe o descritor de notificações.", null, null, null);
                    return;
                }
                // When both are offered, indication wins. setCharacteristicNotification only
                // routes updates locally, and this CCCD write is what asks the device to send
                // them.
                descriptor.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write is asynchronous, and its outcome arrives in onDescriptorWrite, which
                // emits the connected status or an error.
                if (!connected.writeDescriptor(descriptor)) {
                    emit("error", "Não foi possível configurar a transmissão de medidas.", null, null, null);
                }
            } catch (Exception e) {
                emit("error", "Falha ao configurar o protocolo BLE informado.", null, null, null);
            }
        }
        @Override public void onDescriptorWrite(BluetoothGatt connected, BluetoothGattDescriptor descriptor, int status) {
            emit(status == BluetoothGatt.GATT_SUCCESS ? "status" : "error", status == BluetoothGatt.GATT_SUCCESS
                    ? "Conectado. Faça uma medição na trena." : "A trena não aceitou as notificações.", null, null, null);
        }
        // The two overloads cover older Android, which carries the value on the characteristic,
        // and Android 13+, which passes it as an argument; both end in data().
        @Override public void onCharacteristicChanged(BluetoothGatt connected, BluetoothGattCharacteristic characteristic) {
            data(characteristic.getValue());
        }
        @Override public void onCharacteristicChanged(BluetoothGatt connected, BluetoothGattCharacteristic characteristic, byte[] value) {
            data(value);
        }
    };

    /**
     * Leaves decoding to the page by emitting lowercase hex, two characters per byte. Masking with
     * 255 avoids sign extension: byte -1 becomes 255 and prints as ff, while 10 prints as 0a. Null
     * payloads and payloads over 512 bytes are dropped with no event.
     */
    private void data(byte[] payload) {
        if (payload == null || payload.length > 512) return;
        StringBuilder builder = new StringBuilder();
        for (byte value : payload) builder.append(String.format(Locale.US, "%02x", value & 255));
        emit("reading", "Medida recebida.", null, null, builder.toString());
    }

    /**
     * Works with no scan or connection active, since each step checks for null; the GATT client is
     * disconnected, then closed, and nulled.
     */
    void disconnect() {
        handler.removeCallbacksAndMessages(null);
        stopScan();
        if (gatt != null) {
            try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
    }

    /**
     * Ignores null text and text over 2000 characters. The first call creates the engine, and its
     * init callback reads pendingText, so calls made before init finishes only replace that text
     * and just the latest is spoken. After a failed init, the engine is kept with ttsReady false,
     * so later calls stay silent.
     */
    void speak(String text) {
        if (text == null || text.length() > 2000) return;
        pendingText = text;
        if (tts == null) {
            tts = new TextToSpeech(activity, status -> {
                ttsReady = status == TextToSpeech.SUCCESS;
                if (ttsReady) readPending();
                else Toast.makeText(activity, "Leitura de voz indisponível neste aparelho.", Toast.LENGTH_LONG).show();
            });
        } else if (ttsReady) {
            readPending();
        }
    }

    /**
     * Picks an English voice that needs no network, stopping at the first en-US voice and
     * otherwise keeping the last English voice seen. For voices en-GB then en-US the loop takes
     * en-US, and for en-GB then en-AU it ends on en-AU. QUEUE_FLUSH drops any speech still
     * playing.
     */
    private void readPending() {
        try {
            Voice selected = null;
            if (tts.getVoices() != null) {
                for (Voice voice : tts.getVoices()) {
                    if (!voice.getLocale().getLanguage().equals("en") || voice.isNetworkConnectionRequired()) continue;
                    if (voice.getLocale().equals(Locale.US)) { selected = voice; break; }
                    selected = voice;
                }
            }
            if (selected == null) {
                Toast.makeText(activity, "Instale uma voz de inglês offline nas configurações de texto para fala do Android.", Toast.LENGTH_LONG).show();
                return;
            }
            tts.setVoice(selected);
            tts.setSpeechRate(0.80f);
            tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, "framepro-english");
        } catch (Exception e) {
            Toast.makeText(activity, "Não foi possível ler esta frase.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the object destroyed first so events already posted to the UI thread are discarded,
     * then ends BLE work and shuts down speech; tts is nulled, so a later speak() would build a
     * new engine.
     */
    void destroy() {
        destroyed = true;
        disconnect();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
