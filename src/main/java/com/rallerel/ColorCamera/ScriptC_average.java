/*
 * Binds Java code to the RenderScript script named "average": the constructor loads its bitcode
 * and builds the Elements that every launch method checks against. Each setter pushes a value into
 * a numbered script global and keeps a Java-side copy, which the matching getter returns. Each
 * forEach method checks the allocation's element type, then launches the kernel at a fixed index.
 * The kernels share data only through script globals, so values set here and sums built by one
 * launch are visible to later launches.
 */
package com.rallerel.ColorCamera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Int3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Java binding for the "average" RenderScript kernel.
 */
public class ScriptC_average extends ScriptC {
    /**
     * Both 32-bit and 64-bit bitcode are passed so the runtime can pick the one that matches the
     * device. The Elements must be built here, because every forEach method compares against them.
     */
    public ScriptC_average(RenderScript rs) {
        super(rs, "average", averageBitCode.getBitCode32(), averageBitCode.getBitCode64());
        f32Element = Element.F32(rs);
        i32x3Element = Element.I32_3(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }

    private float width;
    private static final int WIDTH_VAR_IDX = 0;
    private FieldPacker allocationPacker;
    private FieldPacker f32Packer;
    private Element f32Element;

    /**
     * get_width returns this cached copy rather than reading the script. It therefore only
     * reflects values set through this method.
     */
    public synchronized void set_width(float v) {
        setVar(WIDTH_VAR_IDX, v);
        this.width = v;
    }

    public float get_width() {
        return width;
    }

    /**
     * Slot 0 must match the declaration order of the script's globals. A wrong index would bind a
     * different variable.
     */
    public Script.FieldID getFieldID_width() {
        return createFieldID(WIDTH_VAR_IDX, null);
    }

    private float height;
    private static final int HEIGHT_VAR_IDX = 1;

    public synchronized void set_height(float v) {
        setVar(HEIGHT_VAR_IDX, v);
        this.height = v;
    }

    public float get_height() {
        return height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(HEIGHT_VAR_IDX, null);
    }

    private Int3 fillColor;
    private static final int FILL_COLOR_VAR_IDX = 2;
    private FieldPacker int32x3Packer;
    private Element i32x3Element;

    /**
     * A 3-component int vector takes 12 bytes but occupies a 4-wide slot, so 16 bytes are packed.
     * The dimension array {1} marks it as a single element.
     */
    public synchronized void set_fillColor(Int3 v) {
        fillColor = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addI32(v);
        setVar(FILL_COLOR_VAR_IDX, fp, i32x3Element, new int[]{1});
    }

    public Int3 get_fillColor() {
        return fillColor;
    }

    public Script.FieldID getFieldID_fillColor() {
        return createFieldID(FILL_COLOR_VAR_IDX, null);
    }

    private Allocation input;
    private static final int INPUT_VAR_IDX = 3;
    private Element allocationElement;

    public synchronized void set_input(Allocation v) {
        setVar(INPUT_VAR_IDX, v);
        this.input = v;
    }

    public Allocation get_input() {
        return input;
    }

    public Script.FieldID getFieldID_input() {
        return createFieldID(INPUT_VAR_IDX, null);
    }

    /**
     * Calls script function 0 with no arguments. Any effect on script globals is visible to
     * kernels launched after it.
     */
    public void invoke_reset() {
        invoke(RESET_FUNC_IDX);
    }

    private static final int RESET_FUNC_IDX = 0;

    public Script.KernelID getKernelID_brute_force_average() {
        return createKernelID(BRUTE_FORCE_AVERAGE_KERNEL_IDX, 57, null, null);
    }

    private static final int BRUTE_FORCE_AVERAGE_KERNEL_IDX = 1;

    public void forEach_brute_force_average(Allocation ain) {
        forEach_brute_force_average(ain, null);
    }

    /**
     * An RGBA_8888 allocation passes the U8_4 check; any other element throws before the launch. A
     * null sc runs the kernel over every cell of ain.
     */
    public void forEach_brute_force_average(Allocation ain, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // input only; the kernel accumulates into script globals
        forEach(BRUTE_FORCE_AVERAGE_KERNEL_IDX, ain, null, null, sc);
    }

    public Script.KernelID getKernelID_get_brute_force_average_value() {
        return createKernelID(GET_BRUTE_FORCE_AVERAGE_VALUE_KERNEL_IDX, 34, null, null);
    }

    private static final int GET_BRUTE_FORCE_AVERAGE_VALUE_KERNEL_IDX = 2;

    public void forEach_get_brute_force_average_value(Allocation aout) {
        forEach_get_brute_force_average_value(aout, null);
    }

    /**
     * No input allocation is passed, so the kernel runs once per cell of aout and writes one Int3
     * into each cell.
     */
    public void forEach_get_brute_force_average_value(Allocation aout, LaunchOptions options) {
        if (!aout.getType().getElement().isCompatible(i32x3Element)) {
            throw new RSRuntimeException("Type mismatch with I32_3!");
        }
        forEach(GET_BRUTE_FORCE_AVERAGE_VALUE_KERNEL_IDX, (Allocation) null, aout, null, options);
    }

    public Script.KernelID getKernelID_fill() {
        return createKernelID(FILL_KERNEL_IDX, 34, null, null);
    }

    private static final int FILL_KERNEL_IDX = 3;

    public void forEach_fill(Allocation aout) {
        forEach_fill(aout, null);
    }

    /**
     * Output only: the kernel writes every cell of aout, and aout must hold U8_4 pixels.
     */
    public void forEach_fill(Allocation aout, LaunchOptions options) {
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(FILL_KERNEL_IDX, (Allocation) null, aout, null, options);
    }

    public Script.KernelID getKernelID_pass_through() {
        return createKernelID(PASS_THROUGH_KERNEL_IDX, 58, null, null);
    }

    private static final int PASS_THROUGH_KERNEL_IDX = 4;

    public void forEach_pass_through(Allocation aout) {
        forEach_pass_through(aout, null);
    }

    /**
     * No input allocation is given to the launch, so any source pixels this kernel reads must come
     * through script globals such as the one set by set_input.
     */
    public void forEach_pass_through(Allocation aout, LaunchOptions options) {
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(PASS_THROUGH_KERNEL_IDX, (Allocation) null, aout, null, options);
    }

    /**
     * Assigned in the constructor; three launch methods check against it.
     */
    private Element u8x4Element;

}
