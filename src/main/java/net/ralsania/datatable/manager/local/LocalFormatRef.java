package net.ralsania.datatable.manager.local;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import net.ralsania.datatable.formats.IDataFormat;
import net.ralsania.datatable.formats.ValueFormat;
import net.ralsania.datatable.manager.IFormatRef;

import org.jspecify.annotations.Nullable;

/**
 * A local implementation of an {@link IFormatRef}.
 */
@AllArgsConstructor
@Getter
@Builder
@ToString
@EqualsAndHashCode
public final class LocalFormatRef implements IFormatRef {

	/**
	 * Lombok checks both fields in the generated constructor and builder, so a null manager or
	 * format throws NullPointerException.
	 */
	@NonNull
	@ToString.Exclude
	private final LocalDataTableManager manager;
	@NonNull
	private final IDataFormat format;

	@Override
	public String getName() {
		return format.getName();
	}

	/**
	 * Only a ValueFormat has a label. Any other format gives null here, and false or 0 from the
	 * methods below.
	 */
	public @Nullable String getLabel() {
		if (format instanceof ValueFormat vfmt) {
			return vfmt.getLabel();

		}
		return null;
	}

	/**
	 * Returns if the format describes a real number-to-number map.
	 * @see ValueFormat#isRealMapping()
	 */
	public boolean isRealMapping() {
		if (format instanceof ValueFormat vfmt) {
			return vfmt.isRealMapping();
		}
		return false;
	}

	/**
	 * Returns if the format describes a mapping from value to category.
	 * @see ValueFormat#isCategorical()
	 */
	public boolean isCategorical() {
		if (format instanceof ValueFormat vfmt) {
			return vfmt.isCategorical();
		}
		return false;
	}

	/**
	 * Returns the number of mappings of the format.
	 * @see ValueFormat#getValueMap()
	 */
	public int getMappingsCount() {
		if (format instanceof ValueFormat vfmt) {
			return vfmt.getValueMap().size();
		}
		return 0;
	}

}
