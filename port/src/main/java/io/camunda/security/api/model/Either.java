package io.camunda.security.api.model;

import java.util.NoSuchElementException;

/**
 * One of two values: by convention the left side is the failure and the right side the result.
 * A side may hold null, as the right side of a successful check does (it is {@link Void}).
 */
public final class Either<L, R> {

  private final L left;
  private final R right;
  // which side is set; the value itself may be null, so it cannot tell
  private final boolean isRight;

  private Either(final L left, final R right, final boolean isRight) {
    this.left = left;
    this.right = right;
    this.isRight = isRight;
  }

  public static <L, R> Either<L, R> left(final L value) {
    return new Either<>(value, null, false);
  }

  public static <L, R> Either<L, R> right(final R value) {
    return new Either<>(null, value, true);
  }

  public boolean isLeft() {
    return !isRight;
  }

  public boolean isRight() {
    return isRight;
  }

  // Reading the side that is not set is a programming error, not an empty value.
  public L getLeft() {
    if (isRight) {
      throw new NoSuchElementException("getLeft() on a right Either");
    }
    return left;
  }

  public R getRight() {
    if (!isRight) {
      throw new NoSuchElementException("getRight() on a left Either");
    }
    return right;
  }
}
