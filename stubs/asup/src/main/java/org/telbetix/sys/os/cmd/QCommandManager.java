/*
 * Plain stand-in of the Asup runtime: the command manager. Its callers (002_ws) only have it injected and run
 * no command, so it offers nothing more.
 */
package org.telbetix.sys.os.cmd;

public class QCommandManager {
}
