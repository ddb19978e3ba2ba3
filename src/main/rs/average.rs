#pragma version(1)
#pragma rs java_package_name(com.rallerel.ColorCamera)
#pragma rs_fp_relaxed

// Exported globals, in the slot order that ScriptC_average binds.
float width;
float height;
int3 fillColor;
// The camera's YUV frame.
rs_allocation input;

// Running colour sums of the frame; static, so they take no slot. reset() clears them.
static volatile int32_t sumR;
static volatile int32_t sumG;
static volatile int32_t sumB;

void reset() {
  sumR = 0;
  sumG = 0;
  sumB = 0;
}

static uchar4 inputColor(uint32_t x, uint32_t y) {
  uchar luma = rsGetElementAtYuv_uchar_Y(input, x, y);
  uchar u = rsGetElementAtYuv_uchar_U(input, x, y);
  uchar v = rsGetElementAtYuv_uchar_V(input, x, y);
  return rsYuvToRGBA_uchar4(luma, u, v);
}

// Adds the colour of the input frame at (x, y) to the sums; `in` only sets the launch's size.
void RS_KERNEL brute_force_average(uchar4 in, uint32_t x, uint32_t y) {
  uchar4 color = inputColor(x, y);
  rsAtomicAdd(&sumR, color.r);
  rsAtomicAdd(&sumG, color.g);
  rsAtomicAdd(&sumB, color.b);
}

// The sums divided by the frame's pixel count: the mean colour.
int3 RS_KERNEL get_brute_force_average_value() {
  float pixels = width * height;
  int3 average;
  average.x = (int)(sumR / pixels);
  average.y = (int)(sumG / pixels);
  average.z = (int)(sumB / pixels);
  return average;
}

uchar4 RS_KERNEL fill() {
  uchar4 color;
  color.rgb = convert_uchar3(fillColor);
  color.a = 255;
  return color;
}

uchar4 RS_KERNEL pass_through(uint32_t x, uint32_t y) {
  return inputColor(x, y);
}
