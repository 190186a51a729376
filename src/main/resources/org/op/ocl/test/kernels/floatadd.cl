/* out[i] = a[i] + b[i] for i < n. */
__kernel void add_floats(__global const float *a, __global const float *b, __global float *out, int n)
{
	int i = get_global_id(0);
	if (i >= n) return;
	out[i] = a[i] + b[i];
}
