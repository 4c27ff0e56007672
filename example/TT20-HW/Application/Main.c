// Application: an example source for the compiler stand-in in stubs/ccsc.
#device PIC18F2525
#include "Main.h"
// Application header: the 0xAA55 marker and the size in 64-byte units.
#rom 0x0800 = {0xAA55, 0x0001, 0x1111, 0x2222, 0x3333}
// TODO: read the humidity sensor
