// Tester: an example source for the compiler stand-in in stubs/ccsc.
#device PIC18F2525
#rom 0x0000 = {0xEF00, 0xF010}
