/*
 * Kinds of exporter, used by OcpExporterAddr and by fetchAllByType.
 */
package com.veldevel.ocp.monitor.constants;


public enum ExporterType {
    OB, HOST, OBPROXY, OCP;
}
