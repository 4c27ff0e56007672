// RTD Pt100 module: an example source for the compiler stand-in in stubs/ccsc.
#device PIC16F690
#rom 0x0000 = {0x2800}
// Firmware version 1.0 in EEPROM at 0x08.
#rom 0x4208 = {0x0001, 0x0000}
