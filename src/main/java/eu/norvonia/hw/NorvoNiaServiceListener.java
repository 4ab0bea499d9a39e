/*
 * Callbacks through which NorvoNiaService reports battery level and car range changes.
 */
package eu.norvonia.hw;

public interface NorvoNiaServiceListener {

    void batteryUpdated(int batteryLevel);

    void carDidEnterRange();

    void carDidExitRange();
}
