/*
 * KNN denoise. Inputs are RGBA images read as floats in [0,1], the output is an RGBA float image.
 * Params after the images: radius of the window, hardness (weight that counts a neighbour as
 * similar), kD (share of similar neighbours above which the filtered colour wins), noise
 * (1 / sigma^2) and weight (blend between the filtered and the original colour).
 */

__constant sampler_t smp = CLK_NORMALIZED_COORDS_FALSE | CLK_ADDRESS_CLAMP_TO_EDGE | CLK_FILTER_NEAREST;

/* Adds the weighted window of img around p, compared with the centre colour c00. */
void knnWindow(read_only image2d_t img, int2 p, float4 c00, int radius, float hardness, float noise, float invArea,
		float4 *clr, float *sumWeights, float *fCount)
{
	for (int i = -radius; i <= radius; i++)
	{
		for (int j = -radius; j <= radius; j++)
		{
			float4 clrIJ = read_imagef(img, smp, p + (int2)(j, i));
			float4 d = clrIJ - c00;
			d.w = 0.0f;
			float w = exp(-(dot(d, d) * noise + (float)(i * i + j * j) * invArea));
			*clr += clrIJ * w;
			*sumWeights += w;
			*fCount += (w > hardness) ? 1.0f : 0.0f;
		}
	}
}

/* Normalises the sum and blends it with the centre colour: mostly filtered where enough neighbours were similar. */
float4 knnResult(float4 clr, float sumWeights, float fCount, float samples, float4 c00, float kD, float weight)
{
	clr /= sumWeights;
	float lerpQ = (fCount / samples > kD) ? weight : 1.0f - weight;
	clr = mix(clr, c00, lerpQ);
	clr.w = 1.0f;
	return clr;
}

__kernel void knn2d(read_only image2d_t in, write_only image2d_t out, int radius, float hardness, float kD, float noise, float weight)
{
	int2 p = (int2)(get_global_id(0), get_global_id(1));
	float area = (float)((2 * radius + 1) * (2 * radius + 1));
	float4 c00 = read_imagef(in, smp, p);
	float4 clr = (float4)(0.0f);
	float sumWeights = 0.0f;
	float fCount = 0.0f;
	knnWindow(in, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	write_imagef(out, p, knnResult(clr, sumWeights, fCount, area, c00, kD, weight));
}

/* Three frames; in1 is the frame being denoised. */
__kernel void knn3d3(read_only image2d_t in0, read_only image2d_t in1, read_only image2d_t in2, write_only image2d_t out,
		int radius, float hardness, float kD, float noise, float weight)
{
	int2 p = (int2)(get_global_id(0), get_global_id(1));
	float area = (float)((2 * radius + 1) * (2 * radius + 1));
	float4 c00 = read_imagef(in1, smp, p);
	float4 clr = (float4)(0.0f);
	float sumWeights = 0.0f;
	float fCount = 0.0f;
	knnWindow(in0, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in1, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in2, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	write_imagef(out, p, knnResult(clr, sumWeights, fCount, 3.0f * area, c00, kD, weight));
}

/* Five frames; in2 is the frame being denoised. */
__kernel void knn3d5(read_only image2d_t in0, read_only image2d_t in1, read_only image2d_t in2, read_only image2d_t in3,
		read_only image2d_t in4, write_only image2d_t out, int radius, float hardness, float kD, float noise, float weight)
{
	int2 p = (int2)(get_global_id(0), get_global_id(1));
	float area = (float)((2 * radius + 1) * (2 * radius + 1));
	float4 c00 = read_imagef(in2, smp, p);
	float4 clr = (float4)(0.0f);
	float sumWeights = 0.0f;
	float fCount = 0.0f;
	knnWindow(in0, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in1, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in2, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in3, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	knnWindow(in4, p, c00, radius, hardness, noise, 1.0f / area, &clr, &sumWeights, &fCount);
	write_imagef(out, p, knnResult(clr, sumWeights, fCount, 5.0f * area, c00, kD, weight));
}
