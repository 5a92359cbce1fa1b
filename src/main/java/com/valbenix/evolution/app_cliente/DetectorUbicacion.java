package com.valbenix.evolution.app_cliente;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Detecta la ubicacion del dispositivo con los proveedores GPS y de red, y guarda la ultima
 * coordenada conocida. Latitud y longitud se entregan como texto, "" mientras no hay ninguna.
 */
@SuppressLint("MissingPermission")
public class DetectorUbicacion implements LocationListener {
    private LocationManager locationManager;
    private Location ubicacion;

    public DetectorUbicacion(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Empieza a recibir ubicaciones de los proveedores GPS y de red; cada una nueva reemplaza a la
     * anterior.
     */
    public void conectar() {
        String[] proveedores = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String proveedor : proveedores) {
            if (locationManager.getProvider(proveedor) != null) {
                locationManager.requestLocationUpdates(proveedor, 0, 0, this);
            }
        }
        obtenerUltimaLatitudLongitudDetectada();
    }

    /**
     * Toma la ultima ubicacion conocida, primero la del GPS y si no hay, la de la red.
     */
    public void obtenerUltimaLatitudLongitudDetectada() {
        Location ultima = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (ultima == null) {
            ultima = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (ultima != null) {
            ubicacion = ultima;
        }
    }

    public String getLatitud() {
        return ubicacion == null ? "" : String.valueOf(ubicacion.getLatitude());
    }

    public String getLongitud() {
        return ubicacion == null ? "" : String.valueOf(ubicacion.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        ubicacion = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
