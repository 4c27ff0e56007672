// Key of the upgrade file encryption.
#define XTEA_KEY0 0x01234567
#define XTEA_KEY1 0x89ABCDEF
#define XTEA_KEY2 0xFEDCBA98
#define XTEA_KEY3 0x76543210
