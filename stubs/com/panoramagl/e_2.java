// Stand-in for the PanoramaGL library (served by no registry here), under the names the code calls.
// A cubic panorama: six face images and its camera.
package com.panoramagl;

public class e_2 {

	public final q[] faces = new q[6];
	/** the camera */
	public final Camera w = new Camera();

	/** setImage(image, face) */
	public void a(q image, int face) {
		faces[face] = image;
	}

	/** The camera: field of view, its limits and where it looks. */
	public static class Camera {
		public float fov, minFov, maxFov, pitchMin, pitchMax, yawMin, yawMax;
		public float pitch, yaw, initialPitch, initialYaw;

		public void a(float fov) { this.fov = fov; }
		public void b(float minFov) { this.minFov = minFov; }
		public void c(float maxFov) { this.maxFov = maxFov; }
		public void j(float pitchMin) { this.pitchMin = pitchMin; }
		public void k(float pitchMax) { this.pitchMax = pitchMax; }
		public void l(float yawMin) { this.yawMin = yawMin; }
		public void m(float yawMax) { this.yawMax = yawMax; }
		/** lookAt(pitch, yaw) */
		public void a(float pitch, float yaw) { this.pitch = pitch; this.yaw = yaw; }
		/** the initial look-at */
		public void b(float pitch, float yaw) { this.initialPitch = pitch; this.initialYaw = yaw; }
	}
}
