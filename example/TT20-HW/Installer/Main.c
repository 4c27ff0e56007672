// Installer: an example source for the compiler stand-in in stubs/ccsc.
#device PIC18F2525
// Installer header, 6 bytes below the debug kernel: the 0xAA55 marker and the size in 64-byte units.
#rom 0xBD7A = {0xAA55, 0x0001}
