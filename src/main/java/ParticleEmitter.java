/**
 * Keeps a pool of up to capacity particles in parallel arrays, live at indices 0..lastIndex (-1
 * when empty), with positions in fixed point at whole pixels times 16384. The emit methods append
 * particles at one point or inside a rectangle, with velocities taken from a shared 360-entry sine
 * table, and cut the count to the free slots. updateParticles then ages, slows, accelerates and
 * moves every live particle by the elapsed time, and removes expired ones by moving the last
 * particle into the gap. With trackEvents set, each expiry also calls BoardRenderer.startSplash.
 * The sine table is static, filled on the first constructor call and shared by all emitters.
 */
public final class ParticleEmitter {

    /**
     * Remaining life per particle, in the same units as updateParticles' dt.
     */
    public int[] lifetimes;
    public int[] xPositions;
    public int[] yPositions;
    public int[] xVelocities;
    public int[] yVelocities;
    /**
     * Added, times dt, to every velocity on each update.
     */
    public int accelX;
    public int accelY;
    /**
     * Constant drift, stored shifted left 8 bits and added to every velocity when moving.
     */
    public int originX;
    public int originY;
    /**
     * Fraction of velocity removed per unit of dt, scaled by 2^14.
     */
    public int drag;
    public int lastIndex;
    public int capacity;
    public boolean trackEvents;
    private static int angleCount = 360;
    private static short[] sinTable = new short[angleCount];
    private static boolean tableReady = false;

    public ParticleEmitter(int max, int aX, int aY, int ox, int oy, int d, boolean events) {
        this.trackEvents = events;
        // The table is filled once and reused by later emitters.
        if (!tableReady) {
            ParticleEmitter.buildSinTable();
            tableReady = true;
        }
        this.lifetimes = new int[max];
        this.xPositions = new int[max];
        this.yPositions = new int[max];
        this.xVelocities = new int[max];
        this.yVelocities = new int[max];
        this.capacity = max;
        this.accelX = aX;
        this.accelY = aY;
        this.originX = ox << 8;
        this.originY = oy << 8;
        this.drag = d;
        this.lastIndex = -1;
    }

    // One entry per degree, built by an incremental rotation instead of floating point.
    private static void buildSinTable() {
        int sin = 100000;
        int cos = sin;
        int dx = sin * angleCount / 2;
        int dy = 314159;
        // Trace: dx = 100000 * 360 / 2 = 18000000 and cos = 18000000 / 314159 = 57, so sin starts
        // at 360 * 57 = 20520.
        cos = dx / dy;
        sin = angleCount * cos;
        int i = 0;
        int j = 0;
        // j and sin step like a position and a velocity turning by 1/57 per entry, so entry i
        // comes out near 360 times the sine of i degrees: entry 0 is 0, entry 1 is 360 / 57 = 6,
        // and entry 90 about 360.
        while (i < angleCount) {
            ParticleEmitter.sinTable[i++] = (short)(j / cos);
            sin -= j / cos;
            j += sin / cos;
        }
    }

    public final void updateParticles(int dt) {
        // The bound rereads lastIndex on each pass because removals shrink it.
        for (int i = 0; i < this.lastIndex + 1; ++i) {
            int remaining = this.lifetimes[i] - dt;
            // Expires when less than 1 would remain, e.g. lifetime 30 with dt 30.
            if (remaining < 1) {
                if (this.trackEvents) {
                    // The splash gets the position, the y velocity shifted right 15, and the slot
                    // index.
                    BoardRenderer.startSplash(this.xPositions[i], this.yPositions[i], this.yVelocities[i] >> 15, i);
                }
                if (i == this.lastIndex) {
                    --this.lastIndex;
                    continue;
                }
                // Move the last live particle into the freed slot and process it again.
                this.lifetimes[i] = this.lifetimes[this.lastIndex];
                this.xPositions[i] = this.xPositions[this.lastIndex];
                this.yPositions[i] = this.yPositions[this.lastIndex];
                this.xVelocities[i] = this.xVelocities[this.lastIndex];
                this.yVelocities[i] = this.yVelocities[this.lastIndex];
                --this.lastIndex;
                --i;
                continue;
            }
            this.lifetimes[i] = remaining;
            if (this.drag != 0) {
                // Removes drag * dt / 16384 of the velocity, e.g. drag 16 with dt 64 takes v *
                // 1024 >> 14, a sixteenth.
                this.xVelocities[i] -= this.xVelocities[i] * this.drag * dt >> 14;
                this.yVelocities[i] -= this.yVelocities[i] * this.drag * dt >> 14;
            }
            this.xVelocities[i] += this.accelX * dt;
            this.yVelocities[i] += this.accelY * dt;
            // Moves by (velocity + drift) * dt >> 4.
            this.xPositions[i] += (this.xVelocities[i] + this.originX) * dt >> 4;
            this.yPositions[i] += (this.yVelocities[i] + this.originY) * dt >> 4;
        }
    }

    /**
     * Spreads count particles evenly round the circle from one point, e.g. count 4 gives angles 0,
     * 90, 180 and 270.
     */
    public final void emitRadial(int count, int x, int y, int speed, int speedRange, int lifetime, int lifetimeRange) {
        // Cuts count to the free slots: capacity 20 with lastIndex 14 leaves 5; a full pool gives
        // 0 and adds nothing.
        if (1 + count + this.lastIndex > this.capacity) {
            count = this.capacity - this.lastIndex - 1;
        }
        int sx = x * 16384;
        int sy = y * 16384;
        for (int i = 0; i < count; ++i) {
            int angle = 360 * i / count;
            // Index 90 degrees ahead, so the y velocity uses the cosine of the angle.
            int cosAngle = angle + 90 >= 360 ? angle + 90 - 360 : angle + 90;
            // Speed and lifetime add nextRandom() % range only when a range is given.
            int r = speedRange != 0 ? speed + ParticleEmitter.nextRandom() % speedRange : speed;
            ++this.lastIndex;
            this.lifetimes[this.lastIndex] = lifetimeRange != 0 ? lifetime + ParticleEmitter.nextRandom() % lifetimeRange : lifetime;
            this.xPositions[this.lastIndex] = sx;
            this.yPositions[this.lastIndex] = sy;
            this.xVelocities[this.lastIndex] = r * sinTable[angle];
            this.yVelocities[this.lastIndex] = r * sinTable[cosAngle];
        }
    }

    public final void emitCone(int count, int x, int y, int speed, int speedRange, int direction, int spread, int lifetime, int lifetimeRange) {
        if (1 + count + this.lastIndex > this.capacity) {
            count = this.capacity - this.lastIndex - 1;
        }
        int sx = x * 16384;
        int sy = y * 16384;
        for (int i = 0; i < count; ++i) {
            // Aims around direction, offset by nextRandom() % (spread / 2 + 1), then moves the
            // angle back by one turn if it left 0..359.
            int angle = direction + ParticleEmitter.nextRandom() % (spread / 2 + 1);
            angle -= angle >= 360 ? 360 : 0;
            angle += angle < 0 ? 360 : 0;
            int cosAngle = angle + 90 >= 360 ? angle - 270 : angle + 90;
            int r = speedRange != 0 ? speed + ParticleEmitter.nextRandom() % speedRange : speed;
            ++this.lastIndex;
            this.lifetimes[this.lastIndex] = lifetimeRange != 0 ? lifetime + ParticleEmitter.nextRandom() % lifetimeRange : lifetime;
            this.xPositions[this.lastIndex] = sx;
            this.yPositions[this.lastIndex] = sy;
            this.xVelocities[this.lastIndex] = r * sinTable[angle];
            this.yVelocities[this.lastIndex] = r * sinTable[cosAngle];
        }
    }

    public final void emitInArea(int count, int minX, int minY, int maxX, int maxY, int spare1, int spare2, int spare3, int yOffset, int speedMin, int speedMax, int lifetime, int lifetimeMax, boolean spareFlag) {
        if (1 + count + this.lastIndex > this.capacity) {
            count = this.capacity - this.lastIndex - 1;
        }
        int rangeX = maxX - minX;
        int rangeY = maxY - minY;
        for (int i = 0; i < count; ++i) {
            // Random point inside the rectangle, both bounds included.
            int x = minX + Math.abs(ParticleEmitter.nextRandom() % (rangeX + 1));
            int y = minY + Math.abs(ParticleEmitter.nextRandom() % (rangeY + 1));
            int endX = x;
            int endY = y + yOffset;
            int speed = BoardRenderer.randomInRange(speedMin, speedMax, BoardRenderer.random);
            // sinTable[90] is the table's peak, so speeds here match a full-strength radial
            // emission.
            int scaledSpeed = speed * sinTable[90];
            int dx = endX - x;
            int dy = endY - y;
            // With dx 0, dist equals |yOffset|, making a unit direction; e.g. yOffset -5 gives
            // dist 5 and a y velocity of -scaledSpeed.
            int dist = ParticleEmitter.isqrt(dx * dx + dy * dy);
            ++this.lastIndex;
            this.lifetimes[this.lastIndex] = lifetimeMax != 0 ? BoardRenderer.randomInRange(lifetime, lifetimeMax, BoardRenderer.random) : lifetime;
            this.xPositions[this.lastIndex] = x * 16384;
            this.yPositions[this.lastIndex] = y * 16384;
            this.xVelocities[this.lastIndex] = scaledSpeed * dx / dist;
            this.yVelocities[this.lastIndex] = scaledSpeed * dy / dist;
        }
    }

    /**
     * Floor square root built bit by bit from 2^15 down: each trial is (result + shift)^2 -
     * result^2, and subtracting it when n is large enough adds shift to the result; e.g. 100 gives
     * 10, 99 gives 9, and negative n gives 0.
     */
    public static final int isqrt(int n) {
        int result = 0;
        int shift = 32768;
        int i = 15;
        do {
            int trial;
            if (n < (trial = ((result << 1) + shift << i--))) continue;
            n -= trial;
            result += shift;
        } while ((shift >>= 1) != 0);
        return result;
    }

    private static int nextRandom() {
        // Draws from BoardRenderer's shared generator, so emitting also advances the board's
        // random sequence.
        return BoardRenderer.random.nextInt();
    }
}
