import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite sequence, read from /res/date/N.dat: frames made of image pieces with their hurt,
 * hit and push boxes, and animations that list frames with their durations.
 *
 * <pre>
 * short F; F x { short P; P x { byte img; short srcX, srcY, w, h, offX, offY; byte flags }
 *                short n; n x short (hurt); short n; n x short (hit); short n; n x short (push) }
 * short A; A x { short L; L x { short frameId; byte duration } }
 * </pre>
 */
public class ScriptData {
    /** Per frame, its pieces: image, source x, y, width, height, offset x, y, flags. */
    short[][][] pieces;
    /** Per frame, the hurt, hit and push boxes: four shorts a box (x, y, width, height). */
    short[][] frameHurtBoxes;
    short[][] frameHitBoxes;
    short[][] framePushBoxes;
    /** Per animation, the frame ids in order. */
    short[][] animationFrames;
    /** Per animation, each frame's duration in ticks. */
    byte[][] durations;

    public void load(DataInputStream in) throws IOException {
        int frameCount = in.readShort();
        pieces = new short[frameCount][][];
        frameHurtBoxes = new short[frameCount][];
        frameHitBoxes = new short[frameCount][];
        framePushBoxes = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            pieces[f] = new short[in.readShort()][8];
            for (int p = 0; p < pieces[f].length; p++) {
                short[] piece = pieces[f][p];
                piece[0] = in.readByte();
                for (int k = 1; k < 7; k++) {
                    piece[k] = in.readShort();
                }
                piece[7] = in.readByte();
            }
            frameHurtBoxes[f] = readShorts(in);
            frameHitBoxes[f] = readShorts(in);
            framePushBoxes[f] = readShorts(in);
        }
        int animationCount = in.readShort();
        animationFrames = new short[animationCount][];
        durations = new byte[animationCount][];
        for (int a = 0; a < animationCount; a++) {
            int length = in.readShort();
            animationFrames[a] = new short[length];
            durations[a] = new byte[length];
            for (int i = 0; i < length; i++) {
                animationFrames[a][i] = in.readShort();
                durations[a][i] = in.readByte();
            }
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] result = new short[in.readShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = in.readShort();
        }
        return result;
    }

    public int getFrameId(int animation, int index) {
        return animationFrames[animation][index];
    }

    public int getFrameDuration(int animation, int index) {
        return durations[animation][index];
    }

    /** Draws frame frameId's pieces at (x, y); mirrored reflects them about x. */
    public void drawFrame(int x, int y, int frameId, boolean mirrored) {
        short[][] frame = pieces[frameId];
        for (int p = 0; p < frame.length; p++) {
            short[] piece = frame[p];
            GameGraphics.drawSprite(x, y, piece[5], piece[6], piece[1], piece[2], piece[3], piece[4], piece[7], piece[0], mirrored);
        }
    }
}
