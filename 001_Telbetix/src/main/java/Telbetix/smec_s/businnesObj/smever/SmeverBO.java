package Telbetix.smec_s.businnesObj.smever;

import Telbetix.smec_s.net.NetBaseObject;

/**
 * Versione del software sul server (messaggio JA SMEVER): la versione e' in D2, vuota prima
 * della V3R1.
 */
public class SmeverBO extends NetBaseObject {
}
