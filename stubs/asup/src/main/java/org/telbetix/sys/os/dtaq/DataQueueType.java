/*
 * Plain stand-in of the Asup runtime: the order a data queue gives its entries.
 */
package org.telbetix.sys.os.dtaq;

public enum DataQueueType {
	FIFO, LIFO, KEYED
}
