/*
 * Loads a portal model from rig/hellmouth.json in the client's resources and draws it as coloured,
 * full-bright geometry animated by a clip in the soldier rig format. Gson parses the JSON once
 * into the private records, and an IOException while reading makes construction throw
 * IllegalStateException. render samples the clip at one time for all pieces, applies each piece's
 * animated position, rotation and scale about its origin, and emits every face vertex into the
 * given consumer. That consumer's vertex mode decides how the vertices group into faces.
 */
package net.dorvavan.doomedsoldats.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.dorvavan.doomedsoldats.SoldatRig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

final class Hellmouth {
	private static final ResourceLocation MODEL = new ResourceLocation("doomedsoldats",
			"rig/hellmouth.json");
	private final Model model;

	Hellmouth() {
		try (final var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
				.m_215595_(MODEL), StandardCharsets.UTF_8)) {
			model = new Gson().fromJson(reader, Model.class);
		} catch (final IOException error) {
			throw new IllegalStateException("Cannot load the Soldat portal model", error);
		}
	}

	void render(final PoseStack pose, final VertexConsumer out, final float seconds) {
		// Every piece is sampled at this one clip time, so all pieces stay in step.
		final float time = model.clip.time(seconds);
		for (final var piece : model.pieces) {
			// A piece with no tracks gets an empty map, so each value call falls back to its rest
			// value: 0 for position and rotation, 1 for scale.
			final Map<String, SoldatRig.Track> tracks = model.clip.tracks().getOrDefault(piece.name, Map.of());
			pose.m_85836_();
			// Rotate and scale each piece around its origin, given in sixteenths of a block
			pose.m_252880_((piece.origin[0] + value(tracks, "position", time, 0, 0)) / 16,
					(piece.origin[1] + value(tracks, "position", time, 1, 0)) / 16,
					(piece.origin[2] + value(tracks, "position", time, 2, 0)) / 16);
			pose.m_252781_(Axis.f_252403_.m_252977_(piece.rotation[2] + value(tracks, "rotation", time, 2, 0)));
			pose.m_252781_(Axis.f_252436_.m_252977_(piece.rotation[1] + value(tracks, "rotation", time, 1, 0)));
			pose.m_252781_(Axis.f_252529_.m_252977_(piece.rotation[0] + value(tracks, "rotation", time, 0, 0)));
			pose.m_85841_(value(tracks, "scale", time, 0, 1), value(tracks, "scale", time, 1, 1),
					value(tracks, "scale", time, 2, 1));
			// The pose is moved back by the rest origin only, not by the animated offset, so the
			// position track ends up as a net shift of the whole piece.
			pose.m_252880_(-piece.origin[0] / 16, -piece.origin[1] / 16, -piece.origin[2] / 16);
			for (final var face : piece.faces) {
				final int[] color = face.color;
				for (final float[] vertex : face.vertices) {
					// Vertices are in sixteenths, like the origins. The texture coordinate is
					// fixed and the light value is the same packed value as in RedBits.vertex, so
					// only the colour decides how a face looks; the normal is a fixed 0,1,0 and is
					// not transformed.
					out.m_252986_(pose.m_85850_().m_252922_(), vertex[0] / 16, vertex[1] / 16, vertex[2] / 16)
							.m_6122_(color[0], color[1], color[2], color[3]).m_7421_(0.5F, 0.5F)
							.m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(0, 1, 0).m_5752_();
				}
			}
			pose.m_85849_();
		}
	}

	/**
	 * Reads one axis of one channel, returning the fallback when the piece has no track for that
	 * channel.
	 */
	private static float value(final Map<String, SoldatRig.Track> tracks, final String channel,
			final float time, final int axis, final float fallback) {
		final var track = tracks.get(channel);
		return track == null ? fallback : track.value(time, axis);
	}

	private record Model(List<Piece> pieces, SoldatRig.Clip clip) {}

	/**
	 * origin and rotation are three-element arrays indexed x, y, z, as render reads them; rotation
	 * is applied Z, then Y, then X.
	 */
	private record Piece(String name, float[] origin, float[] rotation, List<Face> faces) {}

	/**
	 * color holds four ints passed straight on as red, green, blue and alpha.
	 */
	private record Face(float[][] vertices, int[] color) {}
}
