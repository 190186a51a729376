// KNN denoise, the CUDA twin of knn2d in /org/op/ocl/kernels/denoise.cl.
// Built into knn_kernel64.ptx with: nvcc -ptx -m64 -arch=compute_75 knn_kernel.cu -o knn_kernel64.ptx
// Pixels are packed 8-bit (CudaProcessor passes TYPE_INT_ARGB ints); the alpha byte is kept.
// Params after the images and the size: radius, hardness, kD, noise (1 / sigma^2), weight.

extern "C" __global__ void KNN(const uchar4 *in, uchar4 *out, int width, int height,
		int radius, float hardness, float kD, float noise, float weight)
{
	int x = blockIdx.x * blockDim.x + threadIdx.x;
	int y = blockIdx.y * blockDim.y + threadIdx.y;
	if (x >= width || y >= height) return;

	float area = (float)((2 * radius + 1) * (2 * radius + 1));
	uchar4 p = in[y * width + x];
	float3 c00 = make_float3(p.x / 255.0f, p.y / 255.0f, p.z / 255.0f);
	float3 clr = make_float3(0.0f, 0.0f, 0.0f);
	float sumWeights = 0.0f;
	float fCount = 0.0f;
	for (int i = -radius; i <= radius; i++)
	{
		int yy = min(max(y + i, 0), height - 1);
		for (int j = -radius; j <= radius; j++)
		{
			int xx = min(max(x + j, 0), width - 1);
			uchar4 q = in[yy * width + xx];
			float3 c = make_float3(q.x / 255.0f, q.y / 255.0f, q.z / 255.0f);
			float dx = c.x - c00.x, dy = c.y - c00.y, dz = c.z - c00.z;
			float w = __expf(-((dx * dx + dy * dy + dz * dz) * noise + (i * i + j * j) / area));
			clr.x += c.x * w;
			clr.y += c.y * w;
			clr.z += c.z * w;
			sumWeights += w;
			fCount += (w > hardness) ? 1.0f : 0.0f;
		}
	}
	float lerpQ = (fCount / area > kD) ? weight : 1.0f - weight;
	float r = clr.x / sumWeights, g = clr.y / sumWeights, b = clr.z / sumWeights;
	r += (c00.x - r) * lerpQ;
	g += (c00.y - g) * lerpQ;
	b += (c00.z - b) * lerpQ;
	out[y * width + x] = make_uchar4((unsigned char)(__saturatef(r) * 255.0f + 0.5f),
			(unsigned char)(__saturatef(g) * 255.0f + 0.5f), (unsigned char)(__saturatef(b) * 255.0f + 0.5f), p.w);
}
