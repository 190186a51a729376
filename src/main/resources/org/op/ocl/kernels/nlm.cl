/*
 * Non-local means denoise. Like knn2d in denoise.cl, but a neighbour is weighted by the mean
 * squared difference of the patches around it and around the pixel instead of a single pixel.
 * Params after the images: window radius, hardness, kD, noise (1 / sigma^2), weight.
 */

#define NLM_PATCH_RADIUS 3

__constant sampler_t smp = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

__kernel void NLMKernelIMG(read_only image2d_t in, write_only image2d_t out, int radius, float hardness, float kD, float noise, float weight)
{
	int2 p = (int2)(get_global_id(0), get_global_id(1));
	float area = (float)((2 * radius + 1) * (2 * radius + 1));
	float invPatchArea = 1.0f / (float)((2 * NLM_PATCH_RADIUS + 1) * (2 * NLM_PATCH_RADIUS + 1));
	float4 c00 = read_imagef(in, smp, p);
	float4 clr = (float4)(0.0f);
	float sumWeights = 0.0f;
	float fCount = 0.0f;
	for (int i = -radius; i <= radius; i++)
	{
		for (int j = -radius; j <= radius; j++)
		{
			float dist = 0.0f;
			for (int n = -NLM_PATCH_RADIUS; n <= NLM_PATCH_RADIUS; n++)
			{
				for (int m = -NLM_PATCH_RADIUS; m <= NLM_PATCH_RADIUS; m++)
				{
					float4 d = read_imagef(in, smp, p + (int2)(j + m, i + n)) - read_imagef(in, smp, p + (int2)(m, n));
					d.w = 0.0f;
					dist += dot(d, d);
				}
			}
			float w = exp(-(dist * invPatchArea * noise + (float)(i * i + j * j) / area));
			clr += read_imagef(in, smp, p + (int2)(j, i)) * w;
			sumWeights += w;
			fCount += (w > hardness) ? 1.0f : 0.0f;
		}
	}
	clr /= sumWeights;
	clr = mix(clr, c00, (fCount / area > kD) ? weight : 1.0f - weight);
	clr.w = 1.0f;
	write_imagef(out, p, clr);
}
