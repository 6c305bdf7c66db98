/*
 * Stand-in for Google Play services on the host, part of it: the map behind a GoogleMap
 * (play-services-maps 17.0.0 reaches it through delegate interfaces). The delegate keeps the
 * camera, the markers and the settings the app gives it and draws nothing; a camera move is
 * reported to the app's move-started and idle listeners on the main looper, as a finished move.
 * Camera updates and marker icons come from stand-in factories, installed where the real map's
 * loading installs its own. Only what the app calls: anything else throws.
 */
package stubs.playservices;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

final class StandInMap implements InvocationHandler {

    /** A new map's camera: the whole world, as a map given no camera starts. */
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Object> markers = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final Object uiSettings = proxy(IUiSettingsDelegate.class, (self, method, args) -> keep(method, args));
    /** The app's listeners as GoogleMap wraps them. */
    private com.google.android.gms.maps.internal.zzt moveStartedListener;
    private com.google.android.gms.maps.internal.zzn idleListener;

    static GoogleMap create() {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, StandInMap::cameraUpdate));
        // zze: the factory of marker icons; an icon keeps what it was made from (a resource, a bitmap)
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zze.class,
                (self, method, args) -> {
                    if (args == null) {
                        throw unsupported(method);
                    }
                    return ObjectWrapper.wrap(args[0]);
                }));
        return new GoogleMap(proxy(IGoogleMapDelegate.class, new StandInMap()));
    }

    /** An object of the delegate interface whose calls the handler answers; each is itself only. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                default:
                    return handler.invoke(self, method, args);
            }
        });
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException("the stand-in map does not do " + method.getName());
    }

    /** A camera update is the change it makes to a camera. */
    private static IObjectWrapper cameraUpdate(Object self, Method method, Object[] args) {
        UnaryOperator<CameraPosition> update;
        switch (method.getName()) {
            case "newLatLng":
                update = c -> new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing);
                break;
            case "newLatLngZoom":
                update = c -> new CameraPosition((LatLng) args[0], (Float) args[1], c.tilt, c.bearing);
                break;
            default:
                throw unsupported(method);
        }
        return ObjectWrapper.wrap(update);
    }

    /** The map delegate's calls. */
    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getCameraPosition":
                return camera;
            case "moveCamera":
            case "animateCamera":
                camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(camera);
                new Handler(Looper.getMainLooper()).post(this::cameraMoved);
                return null;
            case "addMarker":
                return addMarker((MarkerOptions) args[0]);
            case "getUiSettings":
                return uiSettings;
            case "setMyLocationEnabled":
            case "setOnMarkerClickListener":
                return keep(method, args);
            case "setOnCameraMoveStartedListener":
                moveStartedListener = (com.google.android.gms.maps.internal.zzt) args[0];
                return null;
            case "setOnCameraIdleListener":
                idleListener = (com.google.android.gms.maps.internal.zzn) args[0];
                return null;
            default:
                throw unsupported(method);
        }
    }

    /** A setting is kept under its setter's name. */
    private Object keep(Method method, Object[] args) {
        if (!method.getName().startsWith("set")) {
            throw unsupported(method);
        }
        settings.put(method.getName(), args[0]);
        return null;
    }

    private void cameraMoved() {
        try {
            if (moveStartedListener != null) {
                moveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A marker keeps its options and stays on the map until removed. */
    private Object addMarker(MarkerOptions options) {
        Object marker = proxy(com.google.android.gms.internal.maps.zzt.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getPosition":
                    return options.getPosition();
                case "getTitle":
                    return options.getTitle();
                case "remove":
                    markers.remove(self);
                    return null;
                case "zzj": // Marker's equals (with the other marker's delegate) and hashCode
                    return args == null ? System.identityHashCode(self) : (Object) (self == args[0]);
                default:
                    throw unsupported(method);
            }
        });
        markers.add(marker);
        return marker;
    }
}
