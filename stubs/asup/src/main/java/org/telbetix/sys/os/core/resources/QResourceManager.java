/*
 * Plain stand-in of the Asup runtime: the resource (object library) manager. Its callers (002_ws) only have it
 * injected and use no resource, so it offers nothing more.
 */
package org.telbetix.sys.os.core.resources;

public class QResourceManager {
}
