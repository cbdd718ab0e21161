package com.torlevik.zoosigns.client;

import com.torlevik.terrariums.client.screen.Gfx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.torlevik.zoosigns.ExhibitSignBlock;
import com.torlevik.zoosigns.ExhibitSignBlockEntity;
import com.torlevik.zoosigns.ZooSigns;
import com.torlevik.terrariums.client.render.LegacyBlockEntityRenderer;
import com.torlevik.terrariums.client.render.MultiBufferSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Renders an exhibit sign: its mount (stand, posts or chains), the board cut to the
 * sign's shape and size, and {@link SignLook}'s layout on its face, with the picture,
 * divider and status chips.
 */
public class ExhibitSignRenderer extends LegacyBlockEntityRenderer<ExhibitSignBlockEntity> {

	/** How far the board stands out of the block face. */
	private static final float THICK = 0.078125F;

	/** Depth step between layers drawn on the board's face. */
	private static final float STEP = 0.004F;

	public ExhibitSignRenderer(BlockEntityRendererProvider.Context context) {}

	/** Plain white sprite, tinted for flat coloured quads. */
	static final Identifier WHITE = ZooSigns.id("block/exhibit_sign/white");

	@Override
	public void render(ExhibitSignBlockEntity sign, float partialTick, PoseStack pose,
			MultiBufferSource buffers, int light, int overlay) {
		BlockState state = sign.getBlockState();
		// getValue would throw on a state without FACING, so such a state draws nothing.
		if (!state.hasProperty(ExhibitSignBlock.FACING)) return;
		// Every pose change here is undone by the pop, so it can't leak to other renderers.
		pose.pushPose();
		pose.translate(0.5F, 0.0F, 0.5F);
		// Turn the sign to face the way it was placed.
		pose.mulPose(Axis.YP.rotationDegrees(-state.getValue(ExhibitSignBlock.FACING).toYRot()));
		boolean hanging = state.hasProperty(ExhibitSignBlock.HANGING)
				&& state.getValue(ExhibitSignBlock.HANGING);
		mounted(sign, state.getValue(ExhibitSignBlock.STANDING), hanging,pose, buffers, light);
		pose.popPose();
	}

	/** The sign on its mount: hanging from chains, on a stand, on posts, or flat
	 *  against the wall. */
	private static void mounted(ExhibitSignBlockEntity sign, boolean standing, boolean hanging,
			PoseStack pose, MultiBufferSource buffers, int light) {
		int w = sign.width();
		int h = sign.height();
		SignBoard.Finish material = SignBoard.finish(sign.finish(), sign.finishBlock());
		TextureAtlasSprite board = SignBoard.sprite(material.sprite());
		int tint = material.tint();
		VertexConsumer buf = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
		boolean free = standing || hanging; // off the wall: centred in the block
		// Off the wall the board is centred on z = 0, from -0.0390625 to 0.0390625. On the wall
		// its back lies on the block face at -0.5.
		float back = free ? -THICK / 2 : -0.5F;
		float front = back + THICK;
		if (hanging) {
			// The board's top lands at 0.8125. The chains, from h to h + 0.1875, reach the block
			// top at 1.0.
			pose.translate(-w / 2.0F, 0.8125F - h, 0.0F);
			// Two chains: close together on a one-wide sign, near the ends otherwise.
			float spread = w == 1 ? 0.28F : w / 2.0F - 0.3F;
			for (float cx : new float[] { w / 2.0F - spread, w / 2.0F + spread })
				SignBoard.chain(buf, pose, cx, h, h + 0.1875F, 0.0F, light);
		} else if (standing && sign.stand() == 1) {
			// A single pole on a base plate, with the board tilted back on top.
			float half = 0.046875F;
			float rise = 0.66F;
			float lip = 1.0F / 16;
			box(buf, pose, board, -half, 0.0F, -half, half, rise, half, tint, light, true);
			box(buf, pose, board, -0.25F, 0.0F, -0.25F, 0.25F, lip, 0.25F, tint, light, true);
			// Raise first so the tilt pivots at the pole top. Then shift left by half the width so
			// the board sits centred on the pole.
			pose.translate(0.0F, rise, 0.0F);
			pose.mulPose(Axis.XP.rotationDegrees(-30F));
			pose.translate(-w / 2.0F, 0.0F, 0.0F);
		} else if (standing) {
			// One or two posts, each reaching up to the board's cut edge above it,
			// set slightly thinner than the board.
			float half = 0.046875F;
			float step = 0.009375F;
			// Post x is taken about the sign's centre, because the board's -w / 2 shift comes
			// after the posts.
			float[] posts = w == 1 ? new float[] { 0.0F } : new float[] { -w / 2.0F + 0.3F, w / 2.0F - 0.3F };
			boolean[] mask = mask(sign);
			for (float px : posts) {
				// The board is lifted 0.5 below, so add that. The extra 1/32 pushes the post into
				// the board, leaving no gap at the cut edge.
				float top = 0.5F + SignBoard.foot(mask, w, h, px + w / 2.0F) + 0.03125F;
				// Pulling each side in by step keeps the post's faces inside the board's faces,
				// 0.059375 deep against 0.078125.
				box(buf, pose, board, px - half, 0.0F, back + step, px + half, top, front - step, tint, light, true);
			}
			pose.translate(-w / 2.0F, 0.5F, 0.0F);
		} else {
			pose.translate(-0.5F, 0.0F, 0.0F);
		}
		drawBoard(sign, pose, buffers, light, back, front, free);
	}

	/** The board alone, without a mount and without its back face. */
	static void drawPreview(ExhibitSignBlockEntity sign, PoseStack pose, MultiBufferSource buffers,
			int light) {
		// The face sits at z = 0 and the board lies behind it.
		drawBoard(sign, pose, buffers, light, -THICK, 0.0F, false);
	}

	/** Board masks, cached by shape and size, the only inputs they depend on. */
	private static final Map<Integer, boolean[]> MASKS = new ConcurrentHashMap<>();

	private static boolean[] mask(ExhibitSignBlockEntity sign) {
		int shape = sign.shape();
		int w = sign.width();
		int h = sign.height();
		// The key is unique only while width and height are each 0 to 9; shape 2, width 3, height
		// 1 gives 231.
		return MASKS.computeIfAbsent(shape * 100 + w * 10 + h,
				k -> SignBoard.mask(shape, w, h));
	}

	/** The board between the back and front planes, with its trim, window, picture,
	 *  divider, status chips and text on the front.
	 *  @param backToo also draw the board's back face */
	static void drawBoard(ExhibitSignBlockEntity sign, PoseStack pose, MultiBufferSource buffers,
			int light, float back, float front, boolean backToo) {
		Minecraft mc = Minecraft.getInstance();
		int w = sign.width();
		int h = sign.height();
		SignBoard.Finish finish = SignBoard.finish(sign.finish(), sign.finishBlock());
		TextureAtlasSprite board = SignBoard.sprite(finish.sprite());
		TextureAtlasSprite white = SignBoard.sprite(WHITE);
		int rimLight = finish.rimLight();
		int rimDark = finish.rimDark();
		VertexConsumer buf = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));

		int shape = sign.shape();
		boolean[] mask = mask(sign);
		// The board itself, cut to the sign's shape.
		SignBoard.slab(buf, pose, mask, w, h, board, back, front,
				finish.tint(), light, backToo);

		Font font = mc.font;
		// Ink shades for each text group on this finish.
		int[][] inks = { SignLook.inks(finish, sign.colour(0)),
				SignLook.inks(finish, sign.colour(1)),
				SignLook.inks(finish, sign.colour(2)) };
		SignBoard.Trim trim = SignBoard.trim(sign.trim(), inks[0][0]);
		float raised = front;      // top of the trim, or the face when there is none

		// The trim: a raised band along the board's edge.
		if (trim.sprite() != null) {
			// Studs and anything else on the trim are placed from raised, not from front.
			raised = front + 0.0375F;
			boolean[] band = SignBoard.edgeBand(mask, w, h, SignBoard.band(h));
			TextureAtlasSprite trimSprite = SignBoard.sprite(trim.sprite());
			SignBoard.slab(buf, pose, band, w, h, trimSprite, front, raised,
					trim.tint(), light, false);
		}
		float[] inset = SignBoard.inset(shape, w, h);
		if (trim.sprite() != null) {
			// Keep the layout clear of most of the trim band.
			float band = SignBoard.band(h) / 16f;
			// The band is counted in sixteenths, so divide by 16 for block units. Eighty percent
			// of it is added to every side.
			for (int i = 0; i < 4; i++) inset[i] += band * 0.8F;
		}
		SignLook.Extras extras = new SignLook.Extras(inset, sign.font(), sign.words(),
				sign.divider() != 3, sign.zoom(), sign.align(),
				sign.showsPhoto() && sign.photoKind() == 0 ? sign.photoAspect() : 1.0F);
		SignLook.Layout look = SignLook.layout(font, sign.shownTitle(), sign.line1(),
				sign.line2(), sign.status(), inks,
				sign.styles(), w, h, extras);

		float[] win = look.window();
		// The rim around the picture window.
		float rim = SignLook.border(h) * 0.35F;
		// Only mob pictures can be round. Photos always keep the rectangular window.
		boolean round = sign.picture() == 1 && !sign.showsPhoto();
		if (round) {
			// A round picture: the window becomes the largest centred circle,
			// drawn as horizontal strips, with a ring of rim around it.
			float cx = (win[0] + win[2]) / 2.0F;
			float cy = (win[1] + win[3]) / 2.0F;
			// Half the shorter side. A 1.0 by 0.6 window becomes a centred 0.6 square, with r =
			// 0.3.
			float r = Math.min(win[2] - win[0], win[3] - win[1]) / 2.0F;
			win = new float[] { cx - r, cy - r, cx + r, cy + r };
			// A rim-coloured disc larger by rim. The backdrop disc drawn over it leaves only the
			// ring showing.
			for (float[] row : roundRows(new float[] { win[0] - rim, win[1] - rim, win[2] + rim, win[3] + rim }))
				front(buf, pose, white, row[0], row[1], row[2], row[3],
						front + STEP, rimLight, light);
			backdrop(buf, pose, mc, sign, white, win, front + STEP * 2, light, true);
		} else {
			// Light rim all round, with dark strips along the top and left edges.
			front(buf, pose, white, win[0] - rim, win[1] - rim,
					win[2] + rim, win[3] + rim, front + STEP, rimLight, light);
			backdrop(buf, pose, mc, sign, white, win, front + STEP * 2, light, false);
			// win[3] is the top, because board y grows upward.
			front(buf, pose, white, win[0], win[3] - rim * 0.6F, win[2], win[3],
					front + STEP * 3, rimDark, light);
			front(buf, pose, white, win[0], win[1], win[0] + rim * 0.6F, win[3],
					front + STEP * 3, rimDark, light);
		}

		// Studs: the four corners, and with a trim every half block along the band.
		// Only where the board is solid underneath.
		if (trim.studs()) {
			float r = look.rivet();
			// Without trim the studs sit half a border in. With trim they sit mid-band, with the
			// band converted from sixteenths.
			float in = trim.sprite() == null ? SignLook.border(h) * 0.5F : SignBoard.band(h) / 2.0F / 16.0F;
			float z = raised + STEP;
			List<float[]> at = new ArrayList<>(List.of(
					new float[] { in, in }, new float[] { w - in, in },
					new float[] { in, h - in }, new float[] { w - in, h - in }));
			if (trim.sprite() != null) {
				// Half-block steps between the corners. Width 2 adds x = 0.5, 1.0 and 1.5.
				for (int i = 1; i < w * 2; i++) {
					at.add(new float[] { i / 2.0F, in });
					at.add(new float[] { i / 2.0F, h - in });
				}
				for (int i = 1; i < h * 2; i++) {
					at.add(new float[] { in, i / 2.0F });
					at.add(new float[] { w - in, i / 2.0F });
				}
			}
			for (float[] c : at) {
				int mx = (int) (c[0] * 16), my = (int) (c[1] * 16);
				// The mask is row-major in sixteenth-block cells, w * 16 per row. On a two-wide
				// board, a stud at (0.5, 0.25) is cell 8, row 4, index 8 + 4 * 32 = 136. The
				// bounds test must come before the index.
				if (mx < 0 || my < 0 || mx >= w * 16 || my >= h * 16 || !mask[mx + my * w * 16]) continue;
				front(buf, pose, white, c[0] - r / 2.0F, c[1] - r / 2.0F,
						c[0] + r / 2.0F, c[1] + r / 2.0F, z, rimDark, light);
				// A lighter chip in the upper left of the stud, a step above it, acts as a
				// highlight.
				front(buf, pose, white, c[0] - r / 2.0F, c[1] - r / 6.0F,
						c[0] + r / 6.0F, c[1] + r / 2.0F, z + STEP, rimLight, light);
			}
		}

		// The picture: the uploaded photo when the sign shows one, else the mob's.
		Identifier picture;
		if (sign.showsPhoto()) {
			PhotoCache.Shown shown = PhotoCache.get(sign.photo(),
					sign.photoKind() == 1 ? sign.outline() : 0);
			picture = shown == null ? null : shown.texture();
		} else {
			picture = SignPictures.get(sign.mob(), sign.turn(), sign.outline(),
					SignLook.pictureSize(h), sign.picture() == 1);
		}
		if (picture != null) {
			float[] pic = round ? win : look.picture();
			// Clip the picture to the window and crop its UVs to match.
			float pw = pic[2] - pic[0], ph = pic[3] - pic[1];
			float x0 = Math.max(pic[0], win[0]), x1 = Math.min(pic[2], win[2]);
			float y0 = Math.max(pic[1], win[1]), y1 = Math.min(pic[3], win[3]);
			// This also skips a picture of zero width or height, whose pw or ph would divide by
			// zero below.
			if (x1 > x0 && y1 > y0) {
				float u0 = (x0 - pic[0]) / pw, u1 = (x1 - pic[0]) / pw;
				// Board y grows upward and texture v grows downward, so the top edge y1 takes the
				// smaller v. A picture 0 to 1 tall clipped to 0.2 to 0.8 gets v 0.2 to 0.8.
				float v0 = (pic[3] - y1) / ph, v1 = (pic[3] - y0) / ph;
				VertexConsumer p = buffers.getBuffer(RenderTypes.entityCutout(picture));
				PoseStack.Pose last = pose.last();
				// Layers from the face outward: rim at STEP, backdrop at 2, dark strips at 3,
				// picture at 4. Each must stay above the last to avoid depth fighting.
				float z = front + STEP * 4;
				// Colour -1 is opaque white, so the picture is not tinted.
				vertex(p, last, x0, y0, z, u0, v1, -1, light, 0, 0, 1);
				vertex(p, last, x1, y0, z, u1, v1, -1, light, 0, 0, 1);
				vertex(p, last, x1, y1, z, u1, v0, -1, light, 0, 0, 1);
				vertex(p, last, x0, y1, z, u0, v0, -1, light, 0, 0, 1);
			}
		}

		// The divider: a line with a gap in the middle, filled by a style's ornament.
		if (look.divider() != null) {
			float[] d = look.divider();
			float dia = d[3];
			// Never thinner than 0.005, so a small divider stays visible.
			float t = Math.max(0.005F, dia * 0.4F);
			int ink = inks[0][0];
			// 0 stacked bars, 1 plain rule, 2 paw print.
			int style = sign.divider();
			// d holds centre x, centre y, half length and size. The gap is 0 for the rule, 2.4
			// sizes for the paw and 1.6 for the bars.
			float gap = style == 1 ? 0.0F : style == 2 ? dia * 2.4F : dia * 1.6F;
			front(buf, pose, white, d[0] - d[2], d[1] - t / 2.0F, d[0] - gap, d[1] + t / 2.0F, front + STEP, ink, light);
			front(buf, pose, white, d[0] + gap, d[1] - t / 2.0F, d[0] + d[2], d[1] + t / 2.0F, front + STEP, ink, light);
			if (style == 0) for (int i = -2; i <= 2; i++) {
				// Bars narrowing away from the centre row.
				float hw = dia * (1.0F - Math.abs(i) / 3.0F);
				float row = dia * 0.4F;
				float yc = d[1] + i * row;
				front(buf, pose, white, d[0] - hw, yc - row / 2.0F, d[0] + hw, yc + row / 2.0F, front + STEP, ink, light);
			} else if (style == 2) {
				// The pad: a blob at the heel, and four toes above it.
				front(buf, pose, white, d[0] - dia * 0.8F, d[1] - dia * 0.9F,
					d[0] + dia * 0.8F, d[1] + dia * 0.2F, front + STEP, ink, light);
				for (float[] toe : new float[][] {
						{ -1.15F, 0.35F }, { -0.45F, 0.85F }, { 0.45F, 0.85F }, { 1.15F, 0.35F } }) {
					float tx = d[0] + toe[0] * dia, ty = d[1] + toe[1] * dia;
					float tr = dia * 0.32F;
					front(buf, pose, white, tx - tr, ty - tr, tx + tr, ty + tr, front + STEP, ink, light);
				}
			}
		}

		// Status chips in their status colours; the chosen one at full colour with a
		// cream ring, the others muted toward grey.
		for (SignLook.Chip chip : look.chips()) {
			int colour = SignLook.STATUS_COLOUR[chip.status()];
			if (chip.chosen()) {
				// The ring reaches 12% of the chip height past each edge.
				float e = (chip.y1() - chip.y0()) * 0.12F;
				front(buf, pose, white, chip.x0() - e, chip.y0() - e,
						chip.x1() + e, chip.y1() + e, front + STEP, 0xFFF4F0E6, light);
			}
			front(buf, pose, white, chip.x0(), chip.y0(), chip.x1(), chip.y1(),
					front + STEP * 2, chip.chosen() ? colour : SignLook.mix(colour, 0xFF808080, 0.35F), light);
		}
		// Only the chosen chip carries its status code, centred on it.
		for (SignLook.Chip chip : look.chips()) {
			if (!chip.chosen()) continue;
			String code = ExhibitSignBlockEntity.STATUSES[chip.status()];
			// Scaled so 7 font units fill 62% of the chip height.
			float s = (chip.y1() - chip.y0()) * 0.62F / 7.0F;
			float cxm = (chip.x0() + chip.x1()) / 2.0F;
			// White letters on the later statuses, dark on the rest.
			int dark = chip.status() >= 5 ? 0xFFFFFFFF : 0xFF141414;
			// The text draws downward from its top, so starting 3.5 units above the centre centres
			// the 7-unit letters.
			text(font, pose, buffers, Component.literal(code).getVisualOrderText(),
					cxm - font.width(code) * s / 2.0F, (chip.y0() + chip.y1()) / 2.0F + 3.5F * s,
					s, front + STEP * 3, dark, light);
		}

		// Every laid-out line: its lip first, slightly below, then the text over it.
		for (SignLook.Line line : look.lines()) {
			// The lip sits 0.6 of the scale lower and one step behind the text.
			float n = line.scale() * 0.6F;
			text(font, pose, buffers, line.shape(), line.left(), line.top() - n,
					line.scale(), front + STEP, line.lip(), light);
			text(font, pose, buffers, line.text(), line.left(), line.top(),
					line.scale(), front + STEP * 2, line.ink(), light);
		}
	}

	/** One run of text at the given position, scale and depth. */
	private static void text(Font font, PoseStack pose, MultiBufferSource buffers,
			FormattedCharSequence words, float left, float top, float scale,
			float z, int colour, int light) {
		pose.pushPose();
		pose.translate(left, top, z);
		// The y scale is negated because the font draws downward while board y grows upward.
		pose.scale(scale, -scale, scale);
		SubmitNodeCollector collector = buffers.collector();
		// With no collector, the text is skipped.
		if (collector != null)
			collector.submitText(pose, 0.0F, 0.0F, words, false, Font.DisplayMode.POLYGON_OFFSET, light,
					Gfx.opaque(colour), 0, 0);
		pose.popPose();
	}

	/** Horizontal strips, half a pixel tall, that together fill the circle
	 *  inscribed in the box. */
	static List<float[]> roundRows(float[] box) {
		List<float[]> rows = new ArrayList<>();
		float cx = (box[0] + box[2]) / 2.0F, cy = (box[1] + box[3]) / 2.0F;
		// The radius comes from the width alone, so the box is expected to be square.
		float r = (box[2] - box[0]) / 2.0F;
		float step = 0.5F / 16;
		// The tolerance stops float drift from adding a sliver row past the bottom.
		for (float y = box[1]; y < box[3] - 1.0E-4F; y += step) {
			float y1 = Math.min(y + step, box[3]);
			// Each strip is sized at its middle height. With r 0.25 and dy 0.15, the half width is
			// 0.2.
			float dy = (y + y1) / 2.0F - cy;
			if (Math.abs(dy) >= r) continue; // outside the circle
			float half = (float) Math.sqrt(r * r - dy * dy);
			rows.add(new float[] { cx - half, y, cx + half, y1 });
		}
		return rows;
	}

	/**
	 * The backdrop behind the picture: a vertical gradient for a plain backdrop,
	 * otherwise a block's texture tiled in half-block squares, or a flat fill when
	 * there is no block or its texture can't be read.
	 */
	private static void backdrop(VertexConsumer buf, PoseStack pose, Minecraft mc,
			ExhibitSignBlockEntity sign, TextureAtlasSprite white, float[] win, float z,
			int light, boolean round) {
		int[] plain = SignLook.plain(sign.backdrop());
		PoseStack.Pose last = pose.last();
		List<float[]> parts = round ? roundRows(win) : List.of(win);
		if (plain != null) {
			float u0 = white.getU0();
			float u1 = white.getU1();
			float v0 = white.getV0();
			float v1 = white.getV1();
			for (float[] r : parts) {
				// Colours come from each strip's height within the whole window. The strips of a
				// round window therefore share one gradient, from fraction 0 at the bottom to 1 at
				// the top.
				int bottom = SignLook.mix(plain[1], plain[0], (r[1] - win[1]) / (win[3] - win[1]));
				int top = SignLook.mix(plain[1], plain[0], (r[3] - win[1]) / (win[3] - win[1]));
				vertex(buf, last, r[0], r[1], z, u0, v1, bottom, light, 0, 0, 1);
				vertex(buf, last, r[2], r[1], z, u1, v1, bottom, light, 0, 0, 1);
				vertex(buf, last, r[2], r[3], z, u1, v0, top, light, 0, 0, 1);
				vertex(buf, last, r[0], r[3], z, u0, v0, top, light, 0, 0, 1);
			}
			return;
		}
		BlockState block = SignLook.backdropState(sign.backdrop());
		if (block == null) {
			front(buf, pose, white, win[0], win[1], win[2], win[3], z, 0xFFD2E8F6, light);
			return;
		}
		int colour = 0xFFFFFFFF;
		TextureAtlasSprite sprite;
		try {
			// The side of an axis block, the top of anything else.
			Direction side = block.hasProperty(BlockStateProperties.AXIS) ? Direction.NORTH : Direction.UP;
			SignBoard.Face face = SignBoard.face(block, side);
			if (face == null) face = SignBoard.face(block, null);
			sprite = face == null ? SignBoard.particle(block) : face.sprite();
			// Index -1 means untinted. Otherwise the tint is forced opaque.
			if (face != null && face.tintIndex() != -1)
				colour = 0xFF000000 | SignBoard.tint(block, face.tintIndex(),
						sign.getLevel() instanceof BlockAndTintGetter world
								? world : null, sign.getBlockPos());
		} catch (RuntimeException broken) {
			front(buf, pose, white, win[0], win[1], win[2], win[3], z, 0xFFD2E8F6, light);
			return;
		}
		float tile = 0.5F;
		for (float[] r : parts) {
		// Tiles start at the window's corner, not the strip's, so every strip of a round window
		// shares one grid. Tiles outside the strip are dropped below.
		for (float ty = win[1]; ty < r[3] - 1.0E-4F; ty += tile) {
			for (float tx = win[0]; tx < r[2] - 1.0E-4F; tx += tile) {
				float x0 = Math.max(tx, r[0]), x1 = Math.min(tx + tile, r[2]);
				float y0 = Math.max(ty, r[1]), y1 = Math.min(ty + tile, r[3]);
				if (x1 <= x0 || y1 <= y0) continue;
				// UVs are the clipped part's fraction of its tile, with v flipped because y grows
				// upward.
				quad(buf, last, sprite, x0, y0, x1, y1, z,
						(x0 - tx) / tile, 1.0F - (y1 - ty) / tile,
						(x1 - tx) / tile, 1.0F - (y0 - ty) / tile, colour, light);
			}
		}
		}
	}

	/** Flat quad facing forward, covering the whole sprite. */
	private static void front(VertexConsumer buf, PoseStack pose, TextureAtlasSprite white,
			float x0, float y0, float x1, float y1, float z, int argb, int light) {
		quad(buf, pose.last(), white, x0, y0, x1, y1, z, 0f, 0f, 1f, 1f, argb, light);
	}

	/** One forward-facing quad showing the given fraction of the sprite. */
	private static void quad(VertexConsumer buf, PoseStack.Pose p, TextureAtlasSprite s,
			float x0, float y0, float x1, float y1, float z,
			float fu0, float fv0, float fu1, float fv1, int colour, int light) {
		float u0 = u(s, fu0), u1 = u(s, fu1);
		float v0 = v(s, fv0), v1 = v(s, fv1); // the quad's bottom maps to fv1
		vertex(buf, p, x0, y0, z, u0, v1, colour, light, 0, 0, 1);
		vertex(buf, p, x1, y0, z, u1, v1, colour, light, 0, 0, 1);
		vertex(buf, p, x1, y1, z, u1, v0, colour, light, 0, 0, 1);
		vertex(buf, p, x0, y1, z, u0, v0, colour, light, 0, 0, 1);
	}

	/** A box, its front tiled in whole blocks of the sprite, its sides shaded
	 *  darker. The back face only when asked. */
	private static void box(VertexConsumer buf, PoseStack pose, TextureAtlasSprite s,
			float x0, float y0, float z0, float x1, float y1, float z1,
			int colour, int light, boolean backToo) {
		PoseStack.Pose p = pose.last();
		int edge = shade(colour, 0.72F);
		for (float y = y0; y < y1 - 1.0E-4F; y += 1.0F)
		for (float x = x0; x < x1 - 1.0E-4F; x += 1.0F) {
			float xa = Math.min(x + 1.0F, x1), ya = Math.min(y + 1.0F, y1);
			// A partial tile shows the bottom of the sprite. A height of 0.66 gives fv 0.34,
			// showing v 0.34 to 1.
			float fu = xa - x, fv = 1.0F - (ya - y);
			quad(buf, p, s, x, y, xa, ya, z1, 0, fv, fu, 1, colour, light);
			if (!backToo) continue;
			float u0 = u(s, 0.0F), u1 = u(s, fu), v0 = v(s, fv), v1 = v(s, 1.0F);
			// The back face runs from xa to x, so it faces -z with its u mirrored and reads the
			// same from behind.
			vertex(buf, p, xa, y,  z0, u0, v1, edge, light, 0, 0, -1);
			vertex(buf, p, x,  y,  z0, u1, v1, edge, light, 0, 0, -1);
			vertex(buf, p, x,  ya, z0, u1, v0, edge, light, 0, 0, -1);
			vertex(buf, p, xa, ya, z0, u0, v0, edge, light, 0, 0, -1);
		}
		// Depth is capped at one whole sprite.
		float t = Math.min(1.0F, z1 - z0); // the box's depth, in sprite fractions
		float eu = u(s, t), ev = v(s, t);
		float u0 = u(s, 0.0F), v0 = v(s, 0.0F);
		for (float x = x0; x < x1 - 1.0E-4F; x += 1.0F) {
			float xa = Math.min(x + 1.0F, x1);
			float ua = u(s, xa - x);
			// Top face.
			vertex(buf, p, x,  y1, z1, u0, ev, edge, light, 0, 1, 0);
			vertex(buf, p, xa, y1, z1, ua, ev, edge, light, 0, 1, 0);
			vertex(buf, p, xa, y1, z0, ua, v0, edge, light, 0, 1, 0);
			vertex(buf, p, x,  y1, z0, u0, v0, edge, light, 0, 1, 0);
			// Bottom face.
			vertex(buf, p, x,  y0, z0, u0, v0, edge, light, 0, -1, 0);
			vertex(buf, p, xa, y0, z0, ua, v0, edge, light, 0, -1, 0);
			vertex(buf, p, xa, y0, z1, ua, ev, edge, light, 0, -1, 0);
			vertex(buf, p, x,  y0, z1, u0, ev, edge, light, 0, -1, 0);
		}
		for (float y = y0; y < y1 - 1.0E-4F; y += 1.0F) {
			float ya = Math.min(y + 1.0F, y1);
			float va = v(s, ya - y);
			vertex(buf, p, x1, y,  z1, u0, v0, edge, light, 1, 0, 0);
			vertex(buf, p, x1, y,  z0, eu, v0, edge, light, 1, 0, 0);
			vertex(buf, p, x1, ya, z0, eu, va, edge, light, 1, 0, 0);
			vertex(buf, p, x1, ya, z1, u0, va, edge, light, 1, 0, 0);
			vertex(buf, p, x0, y,  z0, u0, v0, edge, light, -1, 0, 0);
			vertex(buf, p, x0, y,  z1, eu, v0, edge, light, -1, 0, 0);
			vertex(buf, p, x0, ya, z1, eu, va, edge, light, -1, 0, 0);
			vertex(buf, p, x0, ya, z0, u0, va, edge, light, -1, 0, 0);
		}
	}

	/** An ARGB colour with its RGB darkened by {@code by}, alpha kept. */
	private static int shade(int colour, float by) {
		int r = (int) (((colour >> 16) & 0xFF) * by);
		int g = (int) (((colour >> 8) & 0xFF) * by);
		int b = (int) ((colour & 0xFF) * by);
		return (colour & 0xFF000000) | (r << 16) | (g << 8) | b;
	}

	private static float u(TextureAtlasSprite s, float f) { return s.getU0() + (s.getU1() - s.getU0()) * f; }
	private static float v(TextureAtlasSprite s, float f) { return s.getV0() + (s.getV1() - s.getV0()) * f; }

	/** One vertex with colour, UV, light and normal, through the pose. */
	static void vertex(VertexConsumer buf, PoseStack.Pose p, float x, float y, float z,
			float u, float v, int argb, int light, float nx, float ny, float nz) {
		buf.addVertex(p.pose(), x, y, z).setColor(argb).setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(p, nx, ny, nz);
	}

	/** Boards can reach beyond their own block, so keep drawing when the block is
	 *  off screen. */
	public boolean shouldRenderOffScreen() { return true; }
}
