/*
 * Stand-in for the part of the Android host that Robolectric leaves out: it creates and starts
 * NorvoNiaService, as the system does on the app's first startForegroundService or bindService,
 * and hands the service's binder to every bindService that names it.
 */
package eu.norvonia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import eu.norvonia.hw.NorvoNiaService;

import org.robolectric.Robolectric;

public final class ServiceHost {

    public static NorvoNiaService start(Application app) {
        NorvoNiaService service = Robolectric.buildService(NorvoNiaService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NorvoNiaService.class), service.onBind(new Intent()));
        return service;
    }
}
